/*
 * Lists the user's editor packs for the my-packs screen and deletes them. fetchMyPacksList turns
 * the repository's in-memory packs into previews and publishes NoPacks or FilledPacks. deletePack
 * removes a pack through the repository and then calls fetchMyPacksList in the same coroutine, so
 * the list is rebuilt only after the delete returns.
 */
package com.lansara.arabstickerswtsp.viewmodels

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lansara.arabstickerswtsp.App
import com.lansara.arabstickerswtsp.models.PackPreview
import com.lansara.arabstickerswtsp.repo.EditorRepository
import kotlinx.coroutines.launch

sealed class MyPackUiState {
    object NoPacks : MyPackUiState()
    data class FilledPacks(val packsList: List<PackPreview>) : MyPackUiState()
}

class EditorMyPackViewModel(private val editorRepository: EditorRepository) : ViewModel() {
    val myPackUiState: State<MyPackUiState> get() = state
    private val state = mutableStateOf<MyPackUiState>(MyPackUiState.NoPacks)

    fun fetchMyPacksList() {
        val packs = editorRepository.editorWrapper.mEditorPacks.map { pack ->
            PackPreview(pack.identifier, pack.identifier, editorList = pack.mEditorSlots.mapNotNull { it.fileName })
        }
        state.value = if (packs.isEmpty()) MyPackUiState.NoPacks else MyPackUiState.FilledPacks(packs)
    }

    fun deletePack(pack: PackPreview) {
        viewModelScope.launch {
            editorRepository.deleteEditorPackById(pack.identifier)
            fetchMyPacksList()
        }
    }

    companion object {
        val factory = viewModelFactory {
            initializer { EditorMyPackViewModel((this[APPLICATION_KEY] as App).container.editorRepository) }
        }
    }
}
