/*
 * Shows the sticker editor: a square preview of the selected editor object, Save and Edit buttons,
 * a medium-rectangle ad for non-premium users, and a dialog for changing the sticker text. The
 * preview is drawn inside its own ComposeView by CaptureBitmap, which returns a function that
 * snapshots that view as a 512x512 bitmap. stickerText and stickerTextStyle are created once in
 * EditorScreen and shared by the preview and the dialog. A Glide listener sets isLoaded, which
 * enables both buttons. Save hands the bitmap and text to the view model, then pops back to the
 * pack editor, whose back stack entry owns that same view model.
 */
package com.lansara.arabstickerswtsp.ui

import android.graphics.drawable.Drawable
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.view.drawToBitmap
import androidx.navigation.NavHostController
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.repo.AdsRepository
import com.lansara.arabstickerswtsp.viewmodels.EditorViewModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Log tag for both Log.d calls below.
 */
private const val TAG = "EditorScreen"
@Composable
fun EditorScreen(
    model: EditorViewModel,
    controller: NavHostController,
) {
    val scrollState = rememberScrollState()
    val showDialog = remember { mutableStateOf(false) }
    val isLoaded = remember { mutableStateOf(false) }
    val selectedEditorObject = model.selectedEditorObject
    // Seeded once from the selected object; the `!!` calls require that object and its text to be
    // non-null on first composition.
    val stickerText = remember { mutableStateOf(selectedEditorObject.value!!.text!!) }

    // Base style at 100.sp; the dialog reset restores this same font size.
    var style = MaterialTheme.typography.titleMedium.copy(fontSize = 100.sp)
    // Assigned by CaptureBitmap while the Box below composes, so the Save click, which runs later,
    // reads the current capture function.
    var captureBitmap: (() -> Bitmap)? = null
    val composableBounds = remember { mutableStateOf<Rect?>(null) }
    // EditorItem receives this MutableState; the dialog reset copies it with fontSize 100.sp and
    // keeps every other style field.
    val stickerTextStyle = remember { mutableStateOf(style) }
        if (selectedEditorObject.value != null) {
            Column(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // weight(1f) gives the preview the height left over after the buttons and ad;
                // fillMaxHeight with aspectRatio(1f, true) then makes it a square of that height.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    captureBitmap = CaptureBitmap {
                        EditorItem(
                            modifier = Modifier
                                .fillMaxHeight()
                                .aspectRatio(1f, true)
                                .onGloballyPositioned {

                                    // On API 26+ the bounds are stored in window coordinates, on
                                    // older versions in root coordinates.
                                    composableBounds.value = if (Build.VERSION.SDK_INT >=
                                        Build.VERSION_CODES.O
                                    ) {
                                        it.boundsInWindow()
                                    } else {
                                        it.boundsInRoot()
                                    }
                                },
                            editorObject = selectedEditorObject.value!!,
                            isThumb = false,
                            state = stickerTextStyle,
                            requestBuilderTransform = {
                                it.addListener(
                                    EditorRequestListener(
                                        isLoaded
                                    )
                                )
                            },
                            text=stickerText,
                            isResizable=true
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        onClick = {
                            val packId=model.packId ?: "new"
                            val bitmap: Bitmap? = captureBitmap?.invoke()
                            model.onPressOnSaveImage(bitmap!!, stickerText.value){
                                // With inclusive = false the pack editor entry stays on the stack
                                // and only the entries above it are removed.
                                controller.popBackStack("EDITOR_PACK?id=${packId}",false)
                            }
                        },
                        enabled = isLoaded.value,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    ) {
                        PrimaryButtonContent()
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    OutlinedButton(onClick = { showDialog.value = true }, enabled = isLoaded.value) {
                        OutlinedButtonContent()
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                if (!model.isUserPremium) {
                    Box(modifier = Modifier.height(250.dp), contentAlignment = Alignment.TopStart) {

                        AndroidView(
                            factory = { context ->
                                AdView(context).apply {
                                    adSize = AdSize.MEDIUM_RECTANGLE
                                    // Picks the test or the production ad unit id from string
                                    // resources, depending on AdsRepository.isTest().
                                    adUnitId = when {
                                        AdsRepository.isTest() -> {
                                            context.getString(R.string.testBanner)
                                        }
                                        else -> {

                                            context.getString(R.string.squarebanner)
                                        }
                                    }
                                    // The factory runs once per AdView, so the ad is requested
                                    // once; onRelease destroys the view when it leaves
                                    // composition.
                                    loadAd(AdRequest.Builder().build())
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            onRelease = { it.destroy() }
                        )
                    }
                }

                if (showDialog.value) {
                    // isReset is true only when Confirm changed the text. For example, "abc"
                    // edited to "abd" resets the size to 100.sp, while Confirm with unchanged text
                    // or Cancel passes false.
                    EditorDialog(showDialog, stickerText) { isReset ->
                        if (isReset) {
                            Log.d(TAG, "EditorScreen: ")
                            stickerTextStyle.value = stickerTextStyle.value.copy(fontSize = 100.sp)
                        }
                    }
                }


            }


        }
}
/**
 * Edits a TextFieldValue copy of the sticker text, so stickerText changes only on Confirm.
 * onDismissRequest only logs and leaves showDialog true, so tapping outside or pressing back does
 * not close the dialog; only the two buttons do. The copy is remembered while the dialog is shown,
 * and reopening the dialog starts again from the current stickerText.
 */
@Composable
fun EditorDialog(showDialog: MutableState<Boolean>,stickerText:MutableState<String>,onDismiss:(Boolean)->Unit){
    val text = remember {
        mutableStateOf(
            TextFieldValue(text = stickerText.value)
        )
    }
    val isTextChanged= remember { mutableStateOf(false) }
    Dialog(onDismissRequest = { Log.d(TAG, "EditorScreen: ${isTextChanged.value}") }) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            colors=CardDefaults.cardColors(
                containerColor =MaterialTheme.colorScheme.inverseSurface,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface
            )

        ){
            EditorDialogCardContent(text,stickerText,showDialog,onDismiss,isTextChanged)
        }
    }
}
/**
 * Embeds a remembered ComposeView through AndroidView and returns a function that draws that view
 * with drawToBitmap. The result is scaled to a fixed 512x512 without filtering, so a 1080x1080
 * view becomes 512x512 and a non-square view is stretched. drawToBitmap requires the view to be
 * laid out, which is why the callers enable capture only later.
 */
@Composable
fun CaptureBitmap(content: @Composable () -> Unit): () -> Bitmap {
    val context = LocalContext.current
    // Remembering the view keeps one ComposeView across recompositions, so the capture function
    // from remember(view) stays the same object.
    val view = remember { ComposeView(context) }
    AndroidView(
        factory = {
            // set the compose content
            view.setContent {
                content()

            }
            view
        }
    )

    return remember(view) {
        {
            view.drawToBitmap()
                .let { it: Bitmap ->
                    Bitmap.createScaledBitmap(
                        it, 512, 512,
                        false
                    )
                }
        }
    }

}

/** EDITOR with EDITOR_PACK's view model. */
@Composable
fun editorScreen(navController: NavHostController) {
    // Assumes the current ViewModelStoreOwner is a NavBackStackEntry, i.e. that this is called
    // inside a NavHost destination.
    val entry = LocalViewModelStoreOwner.current as NavBackStackEntry
    // Requires EDITOR_PACK_ROUTE to be on the back stack, because getBackStackEntry throws
    // otherwise; the lookup is redone only when the entry changes.
    val packEntry = remember(entry) { navController.getBackStackEntry(EDITOR_PACK_ROUTE) }
    // Both screens resolve the view model from the pack entry, so they share one instance.
    EditorScreen(sharedEditorViewModel(packEntry), navController)
}

/** Marks the template's image as loaded, which enables Save and Edit; Glide still draws it. */
class EditorRequestListener(private val isLoaded: MutableState<Boolean>) : RequestListener<Drawable> {
    /**
     * Returning false lets Glide handle the failure itself; isLoaded stays false.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean) = false

    override fun onResourceReady(
        resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
    ): Boolean {
        isLoaded.value = true
        // Returning false lets Glide still set the drawable on the target.
        return false
    }
}

@Composable
fun PrimaryButtonContent() = Text(stringResource(R.string.save))

@Composable
fun OutlinedButtonContent() = Text(stringResource(R.string.edit_text))

/** The text field of EditorDialog; OK takes the new text, cancel keeps the old one. */
@Composable
fun EditorDialogCardContent(
    text: MutableState<TextFieldValue>,
    stickerText: MutableState<String>,
    showDialog: MutableState<Boolean>,
    onDismiss: (Boolean) -> Unit,
    isTextChanged: MutableState<Boolean>
) {
    Column(Modifier.padding(16.dp)) {
        TextField(value = text.value, onValueChange = { text.value = it },
            modifier = Modifier.fillMaxWidth().clearFocusOnKeyboardDismiss())
        Row {
            // isTextChanged must be computed before stickerText is overwritten; in the reverse
            // order it would always be false.
            TextButton(onClick = {
                isTextChanged.value = text.value.text != stickerText.value
                stickerText.value = text.value.text
                showDialog.value = false
                onDismiss(isTextChanged.value)
            }) { Text(stringResource(R.string.confirm)) }
            // Cancel leaves stickerText untouched, and the text edited in the dialog is dropped
            // with it.
            TextButton(onClick = {
                showDialog.value = false
                onDismiss(false)
            }) { Text(stringResource(R.string.cancel)) }
        }
    }
}
