/*
 * Renders the body of a subscription dialog card from a SubscribeDialogUiState. In the Idle state
 * it shows a title, a price offer built from the state's price, a short note, and confirm and
 * dismiss buttons. In the Loading state it shows only a progress spinner, and any other state adds
 * nothing to the column. Both functions are ColumnScope extensions, so they can only be called
 * inside a Column; the lowercase one forwards to the capitalised one.
 */
package com.lansara.arabstickerswtsp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.viewmodels.SubscribeDialogUiState

@Composable
fun ColumnScope.SubscribeDialogCardContent(
    show: SubscribeDialogUiState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The `is` check smart-casts show, which is what lets show.price be read inside this block.
    if (show is SubscribeDialogUiState.Idle)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // sub_offer1 is a format string, and show.price is passed in as its argument.
            val priceOffer =
                stringResource(R.string.sub_offer1, show.price)
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.sub_title),
                color = MaterialTheme.colorScheme.primaryContainer,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = priceOffer,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.sub_offer2),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The two padding calls stack, so the bottom gets 8 + 8 = 16dp of space while the top
            // stays at 8dp.
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons only invoke the callbacks; closing the dialog or changing its state
                // is left to the caller.
                TextButton(
                    onClick = { onConfirm() },
                    content = {
                        Text(
                            text = stringResource(R.string.sub_action)
                        )
                    }
                )
                Spacer(modifier = Modifier.width(8.dp))
                TextButton(
                    onClick = { onDismiss() },
                    content = {
                        Text(
                            text = stringResource(R.string.sub_dismiss)
                        )
                    }
                )
            }
        }
    // Loading shows no buttons, so neither callback can be triggered while the spinner is visible.
    if (show is SubscribeDialogUiState.Loading)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
        }
}

/**
 * Takes the same arguments and passes them through unchanged.
 */
@Composable
fun ColumnScope.subscribeDialogContent(show: SubscribeDialogUiState, onConfirm: () -> Unit, onDismiss: () -> Unit) =
    SubscribeDialogCardContent(show, onConfirm, onDismiss)
