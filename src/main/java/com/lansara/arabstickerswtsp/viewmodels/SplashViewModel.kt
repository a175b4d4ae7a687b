package com.lansara.arabstickerswtsp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lansara.arabstickerswtsp.App
import com.lansara.arabstickerswtsp.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

sealed class SplashUiState {
    /** Also the state while the splash waits to leave: any other state shows the retry view. */
    object Loading : SplashUiState()
    object NoInternet : SplashUiState()
}

class SplashViewModel(val container: AppContainer) : ViewModel() {
    val uiState: StateFlow<SplashUiState> get() = state
    private val state = MutableStateFlow<SplashUiState>(SplashUiState.Loading)
    private val dataReady = MutableStateFlow(false)
    private val appOpenAdClosed = MutableStateFlow(false)

    /** null until UMP has answered; true once ads may be requested (it stays true). */
    val canRequestAds = MutableStateFlow<Boolean?>(null)

    /** Downloads the main JSON; on failure the splash shows the no-internet view. */
    fun loadData() {
        state.value = SplashUiState.Loading
        viewModelScope.launch {
            try {
                container.stickersRepository.downloadMainJson()
                dataReady.value = true
            } catch (e: Exception) {
                state.value = SplashUiState.NoInternet
            }
        }
        viewModelScope.launch { container.purchaseRepository.refreshPurchases() }
    }

    fun onNoInternetClicked() = loadData()

    fun userClosedAppOpenAd() {
        appOpenAdClosed.value = true
    }

    fun consentState(canRequestAds: Boolean) {
        if (this.canRequestAds.value != true) this.canRequestAds.value = canRequestAds
    }

    /** Returns once the data is in and the app-open ad is closed or missing. */
    suspend fun awaitReady() = combine(dataReady, appOpenAdClosed) { data, ad -> data && ad }.first { it }

    companion object {
        val factory = viewModelFactory {
            initializer { SplashViewModel((this[APPLICATION_KEY] as App).container) }
        }
    }
}
