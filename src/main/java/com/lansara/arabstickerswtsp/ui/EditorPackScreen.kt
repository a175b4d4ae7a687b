/*
 * Draws a sticker pack being edited as a grid of slots, where tapping an empty slot opens the
 * selector route and tapping a filled slot opens the editor route. Each slot tap first tells the
 * shared EditorViewModel which slot is current, and only then navigates, so the next screen reads
 * that slot. The Add to WhatsApp button only calls the view model, which answers through a flow
 * that the screen collects and hands to StickerPackUtils. While the screen is shown it puts an
 * exit callback into the caller's handleExit state, and it clears that callback when it leaves
 * composition.
 */
package com.lansara.arabstickerswtsp.ui

import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.signature.ObjectKey
import com.lansara.arabstickerswtsp.LocalWhatsappActivityStarter
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.ui.theme.dimens
import com.lansara.arabstickerswtsp.ui.theme.whatsapp_green
import com.lansara.arabstickerswtsp.viewmodels.EditorSlotUiState
import com.lansara.arabstickerswtsp.viewmodels.EditorViewModel
import kotlinx.coroutines.launch

/**
 * Tag for the Log.d calls in this screen and in FilledEditorItem.
 */
private const val TAG = "EditorPackScreen"

/**
 * The caller owns handleExit and can call it to ask for the exit confirmation. The screen fills it
 * on entry and sets it to null on dispose.
 */
@Composable
fun EditorPackScreen(
    editorViewModel: EditorViewModel = viewModel(factory = EditorViewModel.createFactory(null)),
    navController: NavHostController,
    handleExit: MutableState<(() -> Unit)?>
) {

    // The slot that is waiting for delete confirmation. Null means the delete dialog is not shown.
    val showingDeleteConfirmation = remember {
        mutableStateOf<EditorSlotUiState?>(null)
    }
    // The screen must be hosted in an Activity context, because this cast throws otherwise.
    val activity = LocalContext.current as Activity

    val scope = rememberCoroutineScope()

    val slotList = editorViewModel.editorSlotUiStateList

    val showingConfirmation = remember { mutableStateOf(false) }

    val launcher = LocalWhatsappActivityStarter.current

    // Keyed on the preselected category. When a non-empty id is set, the first slot becomes the
    // current slot and the selector opens with that id. The id is then set back to null, which
    // runs the effect again, but the null check stops it from doing anything.
    LaunchedEffect(editorViewModel.selectedEditorCategory.value) {
            Log.d(TAG, "EditorPackScreen: ${editorViewModel.selectedEditorCategory.value}")
            if (editorViewModel.selectedEditorCategory.value != null && editorViewModel.selectedEditorCategory.value!!.isNotEmpty()) {
                // Assumes the first slot is empty, because the cast throws if it is filled.
                editorViewModel.onPressOnEmptySlot(((slotList[0] as EditorSlotUiState.EmptyEditorSlotUiState).editorSlot))
                navController.navigate("EDITOR_SELECTOR?selected_id=${editorViewModel.selectedEditorCategory.value}")
                editorViewModel.selectedEditorCategory.value = null
       }
  }

    // The true key means this is set up once. Leaving the screen drops the slot being edited and
    // removes the exit handler, so the caller no longer shows this screen's dialog.
    DisposableEffect(true){
        onDispose {
            editorViewModel.clearCurrentEditedSlot()
            handleExit.value = null
        }
    }

    // While an exit handler is registered, the back button asks for confirmation instead of
    // leaving. Without a handler it navigates up directly.
    BackHandler(enabled = true) {
        if(handleExit.value != null){
            showingConfirmation.value = true
        }else{
            navController.navigateUp()
        }
    }

    // Runs once and starts long-lived jobs on the remembered scope, so the flow collectors keep
    // running after this block returns and stop only when the screen leaves composition.
    LaunchedEffect(true) {
        scope.launch {
            Log.d(TAG, "EditorPackScreen: checking name")
            // The flag is cleared before the alert is shown, so the name-change alert appears at
            // most once per flag set.
            if(editorViewModel.shouldAlertOnNameChanged() && editorViewModel.editableStickerPack.value != null){
                editorViewModel.shouldAlertOnNameChanged(false)
                StickerPackUtils.showAlertWhenNameChanged(editorViewModel.editableStickerPack.value!!
                    , activity)
            }
        }
        // Registers the exit handler used by the back handler and by the caller.
        scope.launch {
            handleExit.value = {
                showingConfirmation.value = true
            }
        }
        // Any non-null value shows the toast, and the flow is then reset so the same value does
        // not trigger it again.
        scope.launch {
            editorViewModel.enableInternetFlow.collect{
                if(it != null){
                    Toast.makeText(activity, activity.getString(R.string.enable_internet), Toast.LENGTH_SHORT).show()
                    editorViewModel.resetInternetFlow()
                }
            }
        }
        scope.launch {
            editorViewModel.onInitPack.collect{
                // Only the not-authorized state gives feedback. It shows the message resource
                // carried by the state.
                if(it is InitEditorPackState.NotAuthorizedForEditing){
                    Toast.makeText(activity, activity.getString(it.messageResource), Toast.LENGTH_SHORT).show()
                }
            }
        }
        scope.launch {
            editorViewModel.onAddToWhatsappCalled.collect{
                // A value with allReady set but no pack passes this check, but it still does
                // nothing, because only a non-null pack reaches the WhatsApp call and the handled
                // flag.
                if(it != null && (it.allReady || it.stickerPack != null)){
                    it.stickerPack?.let {pack->
                        StickerPackUtils.addStickerPackToWhatsApp(activity, pack, launcher)
                        editorViewModel.flagAddToWhatsappCallHandled()
                    }
                }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        AdTextNote()
        // Adaptive columns are at least 150dp wide. For example, a 372dp-wide screen leaves 340dp
        // after the 16dp side padding, which gives (340+8)/(150+8) = 2 columns, each (340-8)/2 =
        // 166dp wide.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Slots are looked up by index in the view model's list, so the delete request records
            // whatever state sits at that index when it fires.
            items(slotList.size) {
                EditorStickerItem(
                    editorViewModel = editorViewModel,
                    editorSlotUiState = slotList[it],
                    onDeleteRequested = {
                        showingDeleteConfirmation.value = slotList[it]
                    },
                    onSlotClick = {isFilledSlot->
                        if(isFilledSlot){
                            navController.navigate(STICKER_EDITOR_ROUTE)
                        }else{
                            // For empty slots, EmptyEditorItem has already told the view model
                            // which slot is current. The category id is used once for the route
                            // and then cleared.
                            navController.navigate("EDITOR_SELECTOR?selected_id=${editorViewModel.selectedEditorCategory.value}")
                            editorViewModel.selectedEditorCategory.value = null
                        }
                    }
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While loading, the spinner replaces the button, so Add to WhatsApp cannot be pressed
            // again until loading ends.
            if(editorViewModel.isLoading().value){
                CircularProgressIndicator()
            }else{
                Button(
                    onClick = {
                        editorViewModel.onPressOnAddToWhatsapp()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = whatsapp_green),
                ) {
                    Text(stringResource(id = R.string.add_to_whatsapp_btn))
                }
            }
        }
    }

    // Confirming passes the pending slot to the view model before clearing it. Cancelling only
    // clears it.
    if (showingDeleteConfirmation.value != null) {
        AlertConfirmationDialog(
            stringResource(R.string.delete_confirmation),
            onCancel = {
                showingDeleteConfirmation.value = null
            }
        ) {
            editorViewModel.onPressOnDeleteSlot(showingDeleteConfirmation.value!!)
            showingDeleteConfirmation.value = null
        }
    }

    // Confirming clears the flag before navigating up, so the dialog is not kept in composition.
    if(showingConfirmation.value){
        AlertConfirmationDialog(
            text = stringResource(id = R.string.exit_confirm),
            onCancel = {
                       showingConfirmation.value = false
            },
            onConfirmed = {
               showingConfirmation.value = false
               navController.navigateUp()
            }
        )
    }

}


/**
 * Dispatches on the slot's state type and maps each branch to a filled flag for the caller. A
 * state of any other type draws nothing.
 */
@Composable
fun EditorStickerItem(
    editorViewModel: EditorViewModel,
    editorSlotUiState: EditorSlotUiState,
    onDeleteRequested: () -> Unit,
    onSlotClick: (isFilledSlot: Boolean)->Unit
) {
    if (editorSlotUiState is EditorSlotUiState.EmptyEditorSlotUiState) {
        EmptyEditorItem(editorViewModel, editorSlotUiState,
            onSlotClick = {
                onSlotClick(false)
            })
    }
    if (editorSlotUiState is EditorSlotUiState.FilledEditorSlotUiState) {
        FilledEditorItem(editorViewModel, editorSlotUiState, onDeleteRequested,
            onSlotClick = {
                onSlotClick(true)
            }
        )
    }
}


/**
 * The click handler informs the view model before calling onSlotClick. This matters because the
 * callback navigates, and the selector relies on the current slot already being set.
 */
@Composable
fun EmptyEditorItem(
    editorViewModel: EditorViewModel,
    editorSlotUiState: EditorSlotUiState.EmptyEditorSlotUiState,
    onSlotClick: () -> Unit
){
    Card(
        onClick = {
            editorViewModel.onPressOnEmptySlot(editorSlotUiState.editorSlot)
            onSlotClick()
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f, matchHeightConstraintsFirst = false),
    ) {
        Image(
            painter = painterResource(id = R.drawable.add_sticker),
            contentDescription = stringResource(R.string.add_image),
            modifier = Modifier.fillMaxWidth().aspectRatio(1f, matchHeightConstraintsFirst = false).padding(MaterialTheme.dimens.spacing_8)
        )
    }

}
/**
 * As with empty slots, the edit call comes before navigation, so the editor route opens with this
 * slot as current.
 */
@Composable
fun FilledEditorItem(
    editorViewModel: EditorViewModel,
    editorSlotUiState: EditorSlotUiState.FilledEditorSlotUiState,
    onDeleteRequested: ()->Unit,
    onSlotClick: () -> Unit
){
    // Logged on every recomposition of the item, not only when it is clicked.
    Log.d(TAG, "FilledEditorItem: ${editorSlotUiState.editorSlot.fileName}")
  Card(
      onClick = {
           editorViewModel.onPressOnEditSlot(editorSlotUiState.editorSlot)
          onSlotClick()
      },
      modifier = Modifier.fillMaxSize().aspectRatio(1f, matchHeightConstraintsFirst = false),
  ) {
      // A fresh signature on every load makes Glide skip its cache, so edited stickers show up
      GlideImage(model = editorSlotUiState.editorSlot.fileName,
          contentDescription = stringResource(R.string.content_editor_edit),
          modifier = Modifier
              .fillMaxWidth()
              .padding(top = 4.dp)
              .weight(1f),
          requestBuilderTransform = {
              it.signature(ObjectKey(System.currentTimeMillis().toString()))
          })
      // Only the delete icon calls onDeleteRequested, and the parent answers with a confirmation
      // dialog rather than deleting at once.
      Box(
          contentAlignment = Alignment.Center,
          modifier = Modifier.fillMaxWidth()
      ) {
          IconButton(
              onClick = onDeleteRequested
          ) {
              Icon(Icons.Default.Delete,
                  contentDescription = stringResource(R.string.content_delete),
                  tint = Color.Red)
          }
      }
  }

}

/**
 * Both buttons first hide the dialog through local state, then call the caller's handler. The
 * dismiss request is empty, so tapping outside the dialog does not close it. The callers remove
 * the dialog from composition when their own flag clears, so the next time it is shown it starts
 * visible again.
 */
@Composable
fun AlertConfirmationDialog(
    text: String,
    onCancel: (() -> Unit)? = null,
    onConfirmed: () -> Unit
){
    val visible = remember { mutableStateOf(true) }
        if(visible.value)
          AlertDialog(
              onDismissRequest = { },
              confirmButton = {
                  TextButton(onClick = {
                      visible.value = false
                      onConfirmed()
                  }) {
                      Text(stringResource(R.string.confirm))
                  }
              },
              dismissButton = {
                  TextButton(onClick = {
                      visible.value = false
                      onCancel?.invoke()
                  }) {
                      Text(stringResource(R.string.cancel))
                  }
              },
              text = {
                      Text(text)
              },
              containerColor = MaterialTheme.colorScheme.inverseSurface
          )

}

/**
 * Route opened when a filled slot is tapped.
 */
const val STICKER_EDITOR_ROUTE = "EDITOR"

/** EDITOR_PACK with the view model that the selector and the editor share (sharedEditorViewModel). */
@Composable
fun editorPackScreen(navController: NavHostController, handleExit: MutableState<(() -> Unit)?>) =
    EditorPackScreen(
        sharedEditorViewModel(LocalViewModelStoreOwner.current as NavBackStackEntry),
        navController, handleExit
    )
