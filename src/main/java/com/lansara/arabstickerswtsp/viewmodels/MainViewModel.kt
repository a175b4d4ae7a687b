/*
 * Drives the main screen: the pack cards with their per-pack add state, the sliders, the
 * subscription dialog and the add-to-WhatsApp flow. Work that needs the activity (billing, ads,
 * the WhatsApp intent, the review prompt, messages, analytics) is sent out as events on shared
 * flows for the activity to collect. loadPacks fills the lists once and starts the whitelist
 * check, which later marks packs as added. onAddStickerButtonClicked downloads a pack and picks
 * the route to WhatsApp.
 */
package com.lansara.arabstickerswtsp.viewmodels

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.android.billingclient.api.ProductDetails
import com.lansara.arabstickerswtsp.App
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.models.PackPreview
import com.lansara.arabstickerswtsp.models.StickerPack
import com.lansara.arabstickerswtsp.models.raw.Slider
import com.lansara.arabstickerswtsp.ui.StickerPackUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each card holds its own observable state, so a change to one pack redraws only that card.
 */
class UiState(val packPreview: PackPreview, val stickerUiState: MutableState<StickerUiState> = mutableStateOf(StickerUiState.Idle))

sealed class StickerUiState {
    object Idle : StickerUiState()
    object Loading : StickerUiState()
    object AlreadyAdded : StickerUiState()
    data class Downloading(val progress: Float) : StickerUiState()
}

sealed class SubscribeDialogUiState {
    object Hidden : SubscribeDialogUiState()
    object Loading : SubscribeDialogUiState()
    data class Idle(val price: String) : SubscribeDialogUiState()
}

class MainViewModel(private val app: App) : ViewModel() {
    private val container = app.container

    val isUserPremium: StateFlow<Boolean> = container.purchaseRepository.isSubscribed
    /**
     * Set to the card being added for the length of onAddStickerButtonClicked, and null otherwise.
     */
    val currentlyDownloadingPack: MutableState<UiState?> = mutableStateOf(null)
    val currentlyViewingPack: MutableState<UiState?> = mutableStateOf(null)
    val uiStateList = mutableStateListOf<UiState>()
    val sliderList = mutableStateListOf<Slider>()
    val shouldShowPermission = mutableStateOf(true)

    val subscribeDialogState: State<SubscribeDialogUiState> get() = subscribeDialog
    private val subscribeDialog = mutableStateOf<SubscribeDialogUiState>(SubscribeDialogUiState.Hidden)
    /**
     * Kept from onProductDetails so onSubscribeConfirmed can launch the purchase for the offer
     * that was shown.
     */
    private var productDetails: ProductDetails? = null

    /** Events for the tasks that need the activity. */
    val purchaseRequests = MutableSharedFlow<ProductDetails>(extraBufferCapacity = 1)
    /**
     * With no replay, a value emitted while nothing collects is dropped; the buffer lets tryEmit
     * succeed without suspending while a collector is slow.
     */
    val interstitialRequests = MutableSharedFlow<StickerPack>(extraBufferCapacity = 1)
    val rewardedRequests = MutableSharedFlow<StickerPack>(extraBufferCapacity = 1)
    val whatsappRequests = MutableSharedFlow<StickerPack>(extraBufferCapacity = 1)
    val reviewRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val messages = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val analyticsEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** Fills the pack list and the sliders from the main JSON, once it is there. */
    fun loadPacks() {
        // Runs once: a non-empty list makes later calls no-ops, though an empty pack list would be
        // loaded again.
        if (uiStateList.isNotEmpty()) return
        uiStateList.addAll(container.stickersRepository.getPacks().map { UiState(it) })
        sliderList.addAll(container.sliderRepository.getSliders())
        launchWhiteListCheck()
    }

    fun onSubscribeDialogClicked() {
        subscribeDialog.value = SubscribeDialogUiState.Loading
        viewModelScope.launch { onProductDetails(container.purchaseRepository.queryProductDetails()) }
    }

    /** Offers the subscription at its price, or closes the dialog when billing gave no details. */
    fun onProductDetails(details: ProductDetails?) {
        productDetails = details
        // Takes the first pricing phase of the first offer. For a phase priced "US$2.99", the
        // dialog becomes Idle("US$2.99"); a null anywhere in the chain hides the dialog.
        subscribeDialog.value = details?.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
            ?.let { SubscribeDialogUiState.Idle(it) } ?: SubscribeDialogUiState.Hidden
    }

    fun onSubscribeConfirmed() {
        subscribeDialog.value = SubscribeDialogUiState.Hidden
        productDetails?.let { purchaseRequests.tryEmit(it) }
    }

    fun onSubscribeDismissed() {
        subscribeDialog.value = SubscribeDialogUiState.Hidden
    }

    /** Marks as AlreadyAdded each pack that WhatsApp reports as added. */
    fun launchWhiteListCheck() {
        // A snapshot, so cards added to the list while the check runs on IO are not touched.
        val states = uiStateList.toList()
        viewModelScope.launch {
            val added = withContext(Dispatchers.IO) {
                states.filter { StickerPackUtils.isWhitelisted(app, it.packPreview.identifier) }
            }
            added.forEach {
                // Only Idle cards change, so a card that is loading or downloading keeps its
                // state. Each newly marked pack asks for a review, and with the one-slot buffer
                // some of those requests may be dropped.
                if (it.stickerUiState.value == StickerUiState.Idle) {
                    it.stickerUiState.value = StickerUiState.AlreadyAdded
                    reviewRequests.tryEmit(Unit)
                }
            }
        }
    }

    /**
     * Downloads the pack (a random pack is on disk already), then asks for it to be added to
     * WhatsApp: premium users at once, others after an interstitial, or a rewarded ad for animated packs.
     */
    fun onAddStickerButtonClicked(uiState: UiState) {
        // Ignores taps on a card that is busy or already added.
        if (uiState.stickerUiState.value != StickerUiState.Idle) return
        val preview = uiState.packPreview
        viewModelScope.launch {
            uiState.stickerUiState.value = StickerUiState.Loading
            currentlyDownloadingPack.value = uiState
            try {
                // A null list of random packs counts as empty, so the pack is then downloaded.
                val isRandom = container.randomRepository.getRandomStickerPacks().orEmpty()
                    .any { it.identifier == preview.identifier }
                if (!isRandom) container.stickersRepository.downloadPack(preview) {
                    uiState.stickerUiState.value = StickerUiState.Downloading(it)
                }
                val pack = StickerPack(preview.identifier, preview.name)
                analyticsEvents.tryEmit("pack_added")
                // Premium is checked first, so a premium user goes straight to WhatsApp even for
                // an animated pack.
                when {
                    isUserPremium.value -> whatsappRequests.tryEmit(pack)
                    preview.isAnimated -> rewardedRequests.tryEmit(pack)
                    else -> interstitialRequests.tryEmit(pack)
                }
            } catch (e: Exception) {
                // Any failure, from the random lookup or from the download, is reported as no
                // internet.
                messages.tryEmit(R.string.no_internet)
            } finally {
                // The card goes back to Idle on success too; AlreadyAdded comes only from a later
                // whitelist check.
                uiState.stickerUiState.value = StickerUiState.Idle
                currentlyDownloadingPack.value = null
            }
        }
    }

    companion object {
        val factory = viewModelFactory {
            initializer { MainViewModel(this[APPLICATION_KEY] as App) }
        }
    }
}
