/*
 * Draws the splash screen and, the first time it is composed, starts five coroutines that run side
 * by side: one asks for consent, one waits to move to the main route, one shows an app-open ad,
 * one starts the ads SDK and one loads data. They never call each other. They coordinate only
 * through SplashViewModel: consent outcomes go in through consentState, and the ad and SDK
 * coroutines wait on its canRequestAds flow. The screen shows a spinner while uiState is Loading
 * and a retry panel for every other state.
 */
package com.lansara.arabstickerswtsp.ui

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.ui.theme.md_theme_dark_background
import com.lansara.arabstickerswtsp.viewmodels.SplashUiState
import com.lansara.arabstickerswtsp.viewmodels.SplashViewModel
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val TAG = "SplashScreen"

@Composable
fun SplashScreen(
    model: SplashViewModel = viewModel(
        factory = SplashViewModel.factory,
    ),
    navController: NavController,
) {
    // The cast throws ClassCastException if this is composed under a context that is not an
    // Activity itself, such as a wrapper.
    val context = LocalContext.current as Activity
    val scope = rememberCoroutineScope()

    // Loading is the value used until the flow first emits, so the spinner always shows first.
    val state by model.uiState.collectAsState(SplashUiState.Loading)

    // A constant key runs this once each time SplashScreen enters composition, not on
    // recomposition. The jobs go on the remembered scope, so they are cancelled only when the
    // screen leaves composition. No job waits for another to start.
    LaunchedEffect(key1 = true) {
        scope.launch { requestConsent(model, context) }
        scope.launch { navigateToMainWhenReady(model, navController) }
        scope.launch { showAppOpenAdWhenAllowed(model, context) }
        scope.launch { initializeAdsWhenAllowed(model, context) }
        scope.launch { loadSplashData(model, context) }
    }


    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo_splash),
            contentDescription = stringResource(R.string.content_image_splash),
            modifier = Modifier
                .fillMaxWidth(.7f)
                .align(Alignment.Center)
        )


        if (state == SplashUiState.Loading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(16.dp)
                    .align(Alignment.BottomCenter),
                color = Color.White
            )
        } else {
            NoInternetView(
                modifier = Modifier
                    .padding(16.dp)
                    .align(Alignment.BottomCenter),
                onRetryClick = { model.onNoInternetClicked() }
            )
        }
    }

}

@Composable
fun NoInternetView(modifier: Modifier, onRetryClick: () -> Unit) {
    // Modifier order matters here: the bottom padding sits outside the dark background, and the
    // second 16dp padding sits inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .background(color = md_theme_dark_background)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.no_internet),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            textAlign = TextAlign.Center
        )

        Button(
            onClick = { onRetryClick() },

            ) {
            Text(stringResource(R.string.retry))
        }
    }
}

/**
 * Tells the view model the ad is finished exactly once on each path shown: right away when there
 * is no ad, or later when a shown ad is dismissed.
 */
fun showAppOpenAd(
    activity: Activity,
    splashViewModel: SplashViewModel,
    appOpenAd: AppOpenAd?
) {
    if (appOpenAd != null) {
        // The callback is attached before show so the dismissal cannot be missed.
        appOpenAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "onAdDismissedFullScreenContent: ")
                splashViewModel.userClosedAppOpenAd()
            }
        }
        appOpenAd.show(activity)
    } else {
        splashViewModel.userClosedAppOpenAd()
    }
}

fun showConsent(activity: Activity, splashViewModel: SplashViewModel) {
    // Built with no test devices or debug geography, so these settings change nothing by
    // themselves.
    val debugSetting = ConsentDebugSettings.Builder(activity).build()

    val params = ConsentRequestParameters.Builder()
        .setConsentDebugSettings(debugSetting)
        .setTagForUnderAgeOfConsent(false)
        .build()

    val consentInformation = UserMessagingPlatform.getConsentInformation(activity)

    consentInformation.requestConsentInfoUpdate(activity, params, {
        // The form only appears when UMP decides one is required. On a load or show error, false
        // is reported first, and then true as well if stored consent still allows ads.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { loadAndShowError ->
            if (loadAndShowError != null) splashViewModel.consentState(false)

            if (consentInformation.canRequestAds()) splashViewModel.consentState(true)
        }
    }, {
        // A failed info update is reported as no consent.
        splashViewModel.consentState(false)
    })

    // This check uses consent stored by an earlier session, so ads can be allowed before the
    // update returns. In that case consentState(true) may be reported twice.
    if (consentInformation.canRequestAds()) splashViewModel.consentState(true)

}

fun startActivity(activity: Activity, intent: Intent) {
    activity.startActivity(intent)
}

/**
 * Lets a caller pass only the NavController. The view model comes from the default factory
 * argument.
 */
@Composable
fun splashScreen(navController: NavController) = SplashScreen(navController = navController)

/** Asks UMP for consent. */
fun requestConsent(model: SplashViewModel, activity: Activity) = showConsent(activity, model)

/** Leaves for MAIN, popping SPLASH, once the data is in and the app-open ad is done with. */
suspend fun navigateToMainWhenReady(model: SplashViewModel, navController: NavController) {
    model.awaitReady()
    // Popping SPLASH inclusively removes the splash screen from the back stack, so Back cannot
    // return to it.
    navController.navigate("MAIN") { popUpTo("SPLASH") { inclusive = true } }
}

/** Shows the app-open ad, when consent lets one be requested and one loads. */
suspend fun showAppOpenAdWhenAllowed(model: SplashViewModel, activity: Activity) {
    // This suspends until the first non-null value, so null stands for a consent answer that has
    // not come in yet.
    val canRequestAds = model.canRequestAds.filterNotNull().first()
    // A false consent answer or an active subscription gives a null ad. showAppOpenAd then reports
    // the ad as closed at once, and navigation is not held up.
    val ad = if (canRequestAds && !model.container.purchaseRepository.isSubscribed.value)
        model.container.adsRepository.loadAppOpen(activity) else null
    showAppOpenAd(activity, model, ad)
}

/** Starts the Mobile Ads SDK once consent lets ads be requested. */
suspend fun initializeAdsWhenAllowed(model: SplashViewModel, activity: Activity) {
    // If the value never becomes true, the SDK is never initialized and this coroutine stays
    // suspended until the screen's scope is cancelled.
    model.canRequestAds.first { it == true }
    MobileAds.initialize(activity)
}

/** Downloads the app's data and checks the subscription. */
fun loadSplashData(model: SplashViewModel, activity: Activity) = model.loadData()
