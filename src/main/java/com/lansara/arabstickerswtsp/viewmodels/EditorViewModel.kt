/*
 * Holds the state of the sticker editor screens: which slot is being edited, the object chosen for
 * it, the UI state of every slot and the editor categories. A press on a slot records its index in
 * editedSlotIndex. A later save writes the bitmap on the IO dispatcher, updates that slot and
 * replaces its entry in editorSlotUiStateList so Compose redraws it. One-shot signals (internet
 * needed, add to WhatsApp) go out through StateFlows that the screen resets after handling them.
 */
package com.lansara.arabstickerswtsp.viewmodels

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lansara.arabstickerswtsp.App
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.models.StickerPack
import com.lansara.arabstickerswtsp.models.editor.EditorCategory
import com.lansara.arabstickerswtsp.models.editor.EditorObject
import com.lansara.arabstickerswtsp.models.editor.EditorSlot
import com.lansara.arabstickerswtsp.repo.EditorRepository
import com.lansara.arabstickerswtsp.ui.InitEditorPackState
import com.lansara.arabstickerswtsp.utils.SharedPreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

sealed class EditorSlotUiState(val editorSlot: EditorSlot) {
    class EmptyEditorSlotUiState(editorSlot: EditorSlot) : EditorSlotUiState(editorSlot)
    class FilledEditorSlotUiState(editorSlot: EditorSlot) : EditorSlotUiState(editorSlot)
}

sealed class EditorSelectionState {
    object Loading : EditorSelectionState()
    object Error : EditorSelectionState()
    data class Success(val editorCategoryList: List<EditorCategory>) : EditorSelectionState()
}

data class AddToWhatsappEvent(val allReady: Boolean, val stickerPack: StickerPack?)

/**
 * One pack being edited, shared by EDITOR_PACK, EDITOR_SELECTOR and EDITOR. packId is the route's
 * id, null for a new pack. Edits change the repository's pack in memory; leaving without saving
 * restores the stored copy.
 */
class EditorViewModel(
    private val editorRepository: EditorRepository,
    private val preferences: SharedPreferenceManager,
    val isUserPremium: Boolean,
    val packId: String?,
    editorCategoryId: String?
) : ViewModel() {
    /**
     * An unknown packId falls back to a fresh pack from initEditorPack; onInitPack below repeats
     * the lookup and reports that case as NotAuthorizedForEditing.
     */
    private val editorPack = packId?.let { editorRepository.getEditorPackById(it) } ?: editorRepository.initEditorPack()

    val selectedEditorObject: MutableState<EditorObject?> = mutableStateOf(null)
    val selectedEditorCategory: MutableState<String?> = mutableStateOf(editorCategoryId)
    /**
     * One UI state per slot, in the pack's slot order, so an index into mEditorSlots is also an
     * index into this list.
     */
    val editorSlotUiStateList = mutableStateListOf<EditorSlotUiState>().apply {
        editorPack.mEditorSlots.forEach { add(slotUiState(it)) }
    }
    /**
     * The identifier serves as both id and name of the pack handed to WhatsApp.
     */
    val editableStickerPack: State<StickerPack?> = mutableStateOf(StickerPack(editorPack.identifier, editorPack.identifier))
    val editorSelectionCategory: State<EditorSelectionState> get() = selectionState
    private val selectionState = mutableStateOf<EditorSelectionState>(EditorSelectionState.Loading)
    /**
     * Set to Unit when fetching categories fails, and stays set until resetInternetFlow.
     */
    val enableInternetFlow = MutableStateFlow<Unit?>(null)
    val onInitPack: StateFlow<InitEditorPackState> = MutableStateFlow(
        if (packId != null && editorRepository.getEditorPackById(packId) == null)
            InitEditorPackState.NotAuthorizedForEditing(R.string.no_my_packs)
        else InitEditorPackState.Ready
    )
    val onAddToWhatsappCalled = MutableStateFlow<AddToWhatsappEvent?>(null)
    private val loading = mutableStateOf(false)

    /** The slot that the next Save fills. */
    private var editedSlotIndex = -1

    private fun slotUiState(slot: EditorSlot) = if (slot.editorObject == null)
        EditorSlotUiState.EmptyEditorSlotUiState(slot) else EditorSlotUiState.FilledEditorSlotUiState(slot)

    fun onPressOnEmptySlot(slot: EditorSlot) {
        // indexOf gives -1 when the slot is not in this pack.
        editedSlotIndex = editorPack.mEditorSlots.indexOf(slot)
    }

    fun onPressOnEditSlot(slot: EditorSlot) {
        editedSlotIndex = editorPack.mEditorSlots.indexOf(slot)
        selectedEditorObject.value = slot.editorObject
    }

    /** Writes the sticker (and the tray) of the edited slot, fills the slot, then calls onDone. */
    fun onPressOnSaveImage(bitmap: Bitmap, text: String, onDone: () -> Unit) {
        // Captured before launching, so a press on another slot while the file is written cannot
        // change which slot gets the result. A slot must have been pressed first: while the index
        // is still -1, the lookup throws.
        val index = editedSlotIndex
        val slot = editorPack.mEditorSlots[index]
        viewModelScope.launch {
            slot.fileName = withContext(Dispatchers.IO) {
                editorRepository.saveEditorImage(bitmap, editorPack.identifier, index)
            }
            // Requires a selected object; the stored copy carries the text typed for this sticker.
            slot.editorObject = selectedEditorObject.value!!.copy(text = text)
            // The slot is changed in place, which Compose does not observe, so its entry in the
            // list is replaced to trigger a redraw.
            editorSlotUiStateList[index] = slotUiState(slot)
            onDone()
        }
    }

    fun onPressOnDeleteSlot(state: EditorSlotUiState) {
        val slot = state.editorSlot
        slot.editorObject = null
        slot.fileName = null
        editorSlotUiStateList[editorPack.mEditorSlots.indexOf(slot)] = slotUiState(slot)
    }

    /**
     * Called when EDITOR_PACK leaves the composition, which also happens on the way to the selector
     * or the editor: the slot that Save fills is kept, only a pending jump to a category is dropped.
     */
    fun clearCurrentEditedSlot() {
        selectedEditorCategory.value = null
    }

    /**
     * Doubles as a setter: a non-null value is stored first, and the stored flag is returned
     * either way.
     */
    fun shouldAlertOnNameChanged(value: Boolean? = null): Boolean {
        if (value != null) preferences.alertOnNameChanged = value
        return preferences.alertOnNameChanged
    }

    fun resetInternetFlow() {
        enableInternetFlow.value = null
    }

    fun flagAddToWhatsappCallHandled() {
        onAddToWhatsappCalled.value = null
    }

    fun isLoading(): State<Boolean> = loading

    /** Saves the pack (store and contents JSON), then asks for it to be added to WhatsApp. */
    fun onPressOnAddToWhatsapp() {
        viewModelScope.launch {
            // loading brackets the IO write so the screen can show progress while the pack is
            // saved.
            loading.value = true
            withContext(Dispatchers.IO) { editorRepository.addOrModifyPack(editorPack) }
            loading.value = false
            // Emitted only after the write returns; the screen clears it with
            // flagAddToWhatsappCallHandled.
            onAddToWhatsappCalled.value = AddToWhatsappEvent(true, editableStickerPack.value)
        }
    }

    fun fetchEditorCategories() {
        viewModelScope.launch {
            selectionState.value = try {
                EditorSelectionState.Success(editorRepository.getEditorCategories())
            } catch (e: Exception) {
                // Any exception, not only a network one, ends in Error and raises the internet
                // prompt.
                enableInternetFlow.value = Unit
                EditorSelectionState.Error
            }
        }
    }

    override fun onCleared() {
        editorRepository.sync(editorPack.identifier)
    }

    companion object {
        /**
         * The premium flag is read once here, so a purchase made while this ViewModel lives does
         * not change its isUserPremium.
         */
        fun createFactory(id: String?, editorCategoryId: String? = null): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = (this[APPLICATION_KEY] as App).container
                EditorViewModel(
                    container.editorRepository, container.sharedPreferencesManager,
                    container.purchaseRepository.isSubscribed.value, id, editorCategoryId
                )
            }
        }
    }
}
