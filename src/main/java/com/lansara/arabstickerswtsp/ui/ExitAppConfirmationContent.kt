/*
 * Builds the body of an exit confirmation dialog: an ad area, a prompt and Exit and Cancel
 * buttons. Visibility and the ad are held in MutableState objects passed in by the caller, so the
 * buttons change the caller's state directly. Both buttons hide the dialog and clear the preloaded
 * ad, and only Exit then calls onConfirm.
 */
package com.lansara.arabstickerswtsp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lansara.arabstickerswtsp.R
import com.google.android.gms.ads.AdView

class ExitAppConfirmationContent(
    private val context: Context,
    private val preloadedAd: MutableState<AdView?>,
    private val show: MutableState<Boolean>,
    private val onConfirm: () -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        // The fixed 250 dp height keeps the ad area's size independent of the ad view's own size.
        Box(
            modifier = Modifier.height(250.dp),
            contentAlignment = Alignment.TopStart
        ) {
            AndroidView(
                // Reuse the preloaded ad if there is one, otherwise create and load a new one
                factory = { ctx ->
                    preloadedAd.value ?: run {
                        AdView(ctx).also {
                            loadAd(it, context)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(text = stringResource(R.string.app_exit_confirm), modifier = Modifier.padding(8.dp))
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = {
                    show.value = false
                    preloadedAd.value = null
                    onConfirm()
                },
                content = { Text(stringResource(R.string.exit)) }
            )
            Spacer(Modifier.width(8.dp))

            TextButton(
                onClick = {
                    preloadedAd.value = null
                    show.value = false
                },
                content = { Text(stringResource(R.string.cancel)) }
            )
        }
    }
}
