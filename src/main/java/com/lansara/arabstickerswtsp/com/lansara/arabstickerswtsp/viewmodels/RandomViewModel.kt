/*
 * Builds a random pack of one kind, animated or static, from the catalogue packs, prepares its
 * files on an IO thread and exposes the outcome as Compose state. The state is Loading while work
 * runs, and becomes Random with the pack only once every step succeeds. The init block starts the
 * first pack at creation, and onRandomClicked can be called again for a fresh one. onLaunched is
 * separate: it pushes a loaded interstitial through interstitialAdFlow for non-subscribers.
 */
package com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.viewmodels

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.lansara.arabstickerswtsp.App
import com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.models.RandomPackPreview
import com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.utils.RandomPackNameGenerator
import com.lansara.arabstickerswtsp.models.PackPreview
import com.lansara.arabstickerswtsp.viewmodels.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screens switch on this: Loading shows progress, and Random wraps the finished pack in the shared
 * UiState.
 */
sealed class RandomUiState {
    object Loading : RandomUiState()
    data class Random(val state: UiState) : RandomUiState()
}

/** Makes random packs from the catalogue's stickers, fetched and recorded by RandomRepository. */
class RandomViewModel(private val app: App) : ViewModel() {
    private val container = app.container
    val uiState: State<RandomUiState> get() = state
    /**
     * Declared before init, so onRandomClicked can write it. Kotlin runs initializers in textual
     * order, and moving init above this would touch an uninitialised property.
     */
    private val state = mutableStateOf<RandomUiState>(RandomUiState.Loading)
    /**
     * There is no replay, so an ad emitted while nobody collects is dropped. The one-slot buffer
     * only lets emit return without waiting for a busy collector.
     */
    val interstitialAdFlow = MutableSharedFlow<InterstitialAd>(extraBufferCapacity = 1)

    init {
        onRandomClicked()
    }

    fun onRandomClicked() {
        // Resetting first means a second click shows progress instead of the previous pack.
        state.value = RandomUiState.Loading
        viewModelScope.launch {
            // WhatsApp takes no pack that mixes animated and static stickers: one kind per pack.
            val packs = container.stickersRepository.getPacks()
            // The kind is drawn from the distinct values, not weighted by pack count. All-static
            // packs give [false], so animated is false. A mixed catalogue gives true or false with
            // equal chance.
            val animated = packs.map { it.isAnimated }.distinct().random()
            // zip pairs thumbs and stickers by position, so stickers beyond the thumb count are
            // dropped. take gives at most PACK_SIZE pairs, and fewer if that kind has fewer.
            val picked = packs.filter { it.isAnimated == animated }
                .flatMap { it.thumbList.zip(it.stickerList) }
                .shuffled().take(PACK_SIZE)
            // thumbList and stickerList come from the same picked pairs, so their indices stay
            // aligned.
            val preview = PackPreview(
                identifier = RandomPackNameGenerator.getAlphaNumericString(),
                name = "عشوائيات",
                isAnimated = animated,
                thumbList = picked.map { it.first },
                stickerList = picked.map { it.second }
            )
            // Without the stickers the pack is not made, and the screen stays on preparing_pack.
            runCatching { withContext(Dispatchers.IO) {
                // Fetches run one after another by index, then the tray image is saved, then the
                // pack is recorded. Any exception stops the chain before state changes.
                val repository = container.randomRepository
                preview.stickerList.indices.forEach { repository.fetchSticker(preview, it) }
                repository.saveTrayImage(app, preview)
                // animatedList has one entry per picked sticker, all equal to the pack's kind.
                repository.addNewPack(RandomPackPreview(preview.identifier, preview.isAnimated,
                    preview.stickerList, picked.map { animated }))
            } }.onSuccess { state.value = RandomUiState.Random(UiState(preview)) }
        }
    }

    /** Each new random pack comes with an interstitial for non-premium users, when one loads. */
    fun onLaunched() {
        // isSubscribed is read once, at the call, and a subscriber gets no ad load at all.
        if (container.purchaseRepository.isSubscribed.value) return
        viewModelScope.launch {
            // A failed load returns null and emits nothing.
            container.adsRepository.loadInterstitial(app)?.let { interstitialAdFlow.emit(it) }
        }
    }

    companion object {
        /**
         * Upper bound on stickers per random pack.
         */
        private const val PACK_SIZE = 6
        val factory = viewModelFactory {
            // The application from APPLICATION_KEY is cast to App, and any other application class
            // fails here.
            initializer { RandomViewModel(this[APPLICATION_KEY] as App) }
        }
    }
}
