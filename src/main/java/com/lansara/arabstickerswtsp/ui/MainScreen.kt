/*
 * Builds the main screen of a sticker-pack catalogue in Compose: an ad notice, an optional image
 * slider and one card per pack from MainViewModel. For non-premium users, a native ad follows some
 * cards and an exit dialog with a preloaded banner appears on back press. On first composition,
 * MainScreen starts two coroutines: one loads the packs and one turns each purchase request from
 * the view model into a Play Billing flow. Top-level helpers show interstitial and rewarded ads,
 * open links, start the in-app review flow and fill the native-ad layout; view-model flags decide
 * which dialogs appear.
 */
package com.lansara.arabstickerswtsp.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.lansara.arabstickerswtsp.App
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.models.raw.Slider
import com.lansara.arabstickerswtsp.repo.AdsRepository
import com.lansara.arabstickerswtsp.viewmodels.MainViewModel
import com.lansara.arabstickerswtsp.viewmodels.StickerUiState
import com.lansara.arabstickerswtsp.viewmodels.UiState
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.google.accompanist.permissions.PermissionState
import kotlinx.coroutines.launch

private const val TAG = "MainScreen"

@Composable
fun MainScreen(mainViewModel: MainViewModel, navController: NavController) {
    // The cast needs the composition to be hosted by an Activity; any other Context throws
    // ClassCastException here.
    val activity = LocalContext.current as Activity
    val app = activity.application as App
    val scope = rememberCoroutineScope()
    val uiStateList = mainViewModel.uiStateList
    val sliderList = mainViewModel.sliderList
    val shouldShowExitAlert = remember { mutableStateOf(false) }
    // Back always raises the exit flag. Premium users leave at once; for others, the flag makes
    // the ExitAppConfirmation composed below show its dialog.
    BackHandler {
        shouldShowExitAlert.value = true
        if (mainViewModel.isUserPremium.value) activity.finish()
    }

    // The constant key runs this once while MainScreen stays in composition. Both jobs use the
    // remembered scope, so they are cancelled when the screen leaves composition.
    LaunchedEffect(true) {
        scope.launch { observeMainViewModel(mainViewModel) }
        scope.launch { observeBilling(mainViewModel, activity, app) }
    }

    // Clearing the flag in the callback removes the permission composable on the next
    // recomposition.
    if (mainViewModel.shouldShowPermission.value) {
        FeatureThatRequiresNotificationPermission {
            mainViewModel.shouldShowPermission.value = false
        }
    }

    // The exit dialog, and the banner it preloads, exist only for non-premium users; premium users
    // never reach it because back finishes them first.
    if (!mainViewModel.isUserPremium.value) {
        ExitAppConfirmation(shouldShowExitAlert) {
            activity.finish()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AdTextNote()
            val stateList = LocalListProvider.current
            LazyColumn(
                contentPadding = PaddingValues(top = 8.dp, bottom = 48.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                state = stateList
            ) {
                // The pager takes one list slot ahead of the packs, so pack indices in the next
                // block still start at 0.
                if (sliderList.isNotEmpty()) {
                    // Single item slider.
                    items(1) {
                        mainScreenSliders(sliderList)
                    }
                }

                items(uiStateList.size) { index ->
                    mainScreenUiStates(
                        stateList = uiStateList,
                        index = index,
                        model = mainViewModel,
                        controller = navController
                    )
                }
            }
        }
    }
}

@Composable
fun NativeAdItem(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val nativeAdState = remember { mutableStateOf<NativeAd?>(null) }

    // The Unit key loads one ad per entry into composition; a recomposition does not request a new
    // ad.
    LaunchedEffect(Unit) {
        val adId = if (AdsRepository.isTest()) {
            context.getString(R.string.nv_test)
        } else {
            context.getString(R.string.nv)
        }

        val adLoader = AdLoader.Builder(context, adId)
            .forNativeAd { nativeAd ->
                nativeAdState.value?.destroy()
                nativeAdState.value = nativeAd
            }
            .withAdListener(object : AdListener() {})
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    // Nothing is drawn until an ad arrives, so a failed load leaves no empty card.
    nativeAdState.value?.let { nativeAd ->
        Card(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // The factory inflates and fills the layout once; update refills the same view when
            // recomposition brings a different ad.
            AndroidView(
                factory = { ctx ->
                    (LayoutInflater.from(ctx)
                        .inflate(R.layout.item_native_ad, null) as NativeAdView).also {
                            populateNativeAdView(nativeAd, it)
                        }
                },
                modifier = Modifier.fillMaxWidth(),
                update = { adView -> populateNativeAdView(nativeAd, adView) }
            )
        }

        // Keyed on the ad, so when the ad changes or the item leaves composition the ad it held is
        // destroyed.
        DisposableEffect(nativeAd) {
            onDispose { nativeAd.destroy() }
        }
    }
}

/**
 * Registers each asset view with the NativeAdView, then fills them. Optional assets that the ad
 * lacks are hidden with GONE, so the layout collapses around them. Only the headline is set
 * unconditionally.
 */
fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
    val headline = adView.findViewById<TextView>(R.id.ad_headline)
    val body = adView.findViewById<TextView>(R.id.ad_body)
    val icon = adView.findViewById<ImageView>(R.id.ad_icon)
    val callToAction = adView.findViewById<Button>(R.id.ad_call_to_action)
    val mediaView = adView.findViewById<com.google.android.gms.ads.nativead.MediaView>(R.id.ad_media)

    adView.apply {
        headlineView = headline
        bodyView = body
        iconView = icon
        callToActionView = callToAction
        this.mediaView = mediaView

        headline.text = nativeAd.headline

        nativeAd.body?.let {
            body.visibility = View.VISIBLE
            body.text = it
        } ?: run { body.visibility = View.GONE }

        nativeAd.icon?.let {
            icon.visibility = View.VISIBLE
            icon.setImageDrawable(it.drawable)
        } ?: run { icon.visibility = View.GONE }

        nativeAd.callToAction?.let {
            callToAction.visibility = View.VISIBLE
            callToAction.text = it
        } ?: run { callToAction.visibility = View.GONE }

        nativeAd.mediaContent?.let {
            mediaView.visibility = View.VISIBLE
            mediaView.setMediaContent(it)
        } ?: run { mediaView.visibility = View.GONE }

        // Called after every asset view is registered and filled, so the SDK binds the ad to the
        // views set above.
        setNativeAd(nativeAd)
    }
}

@Composable
fun AdTextNote() {
    val textNote = stringResource(id = R.string.ad_notice)
    Text(
        text = textNote,
        modifier = Modifier
            .fillMaxWidth()
            .padding(PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 0.dp)), // remove bottom padding
        textAlign = TextAlign.Center,
    )
}

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun SliderItem(modifier: Modifier = Modifier, slider: Slider) {
    val activity = LocalContext.current as Activity
    // A slider without a url is still clickable but does nothing; one with a url opens it through
    // an ACTION_VIEW intent.
    Card(onClick = {
        slider.url?.let { url ->
            startActivity(activity, url)
        }
    }) {
        Box(
            modifier = modifier,
        ) {
            GlideImage(
                model = slider.sliderLink,
                contentDescription = stringResource(id = R.string.content_image_slider),
                contentScale = ContentScale.Crop
            )
        }
    }
}


/**
 * Renders one pack card. The left fifth shows the pack's add state and the right four fifths show
 * the name and four thumbnails. Clicking the card calls onPackClicked; only the Idle state offers
 * an add button, which calls onAddPackClicked.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun StickerPackItem(
    modifier: Modifier = Modifier,
    uiState: UiState,
    onPackClicked: (UiState) -> Unit,
    onAddPackClicked: (UiState) -> Unit
) {
    val packPreview = uiState.packPreview
    val stickerUiState = uiState.stickerUiState
    Card(onClick = {
        onPackClicked(uiState)
    }, modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp), content = {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.weight(0.2f),
                contentAlignment = Alignment.Center
            ) {
                // Reads the state's value during composition, so any change to the pack's state
                // redraws this box.
                when (stickerUiState.value) {
                    is StickerUiState.Loading -> {
                        CircularProgressIndicator()
                    }
                    is StickerUiState.AlreadyAdded -> {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = stringResource(id = R.string.content_image_check),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    is StickerUiState.Idle -> {
                        IconButton(onClick = {
                            userInteract = true
                            onAddPackClicked(uiState)
                        }) {
                            addPackIcon()
                        }
                    }
                    is StickerUiState.Downloading -> {
                        // The when branch has already matched Downloading; the cast only exposes
                        // its progress field.
                        val downloading = stickerUiState.value as StickerUiState.Downloading
                        CircularProgressIndicator(
                            progress = downloading.progress, // Set current progress
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
            Column(
                Modifier
                    .weight(0.8f), Arrangement.Top, Alignment.Start
            ) {
                Text(text = buildAnnotatedString {
                    withStyle(
                        style = SpanStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = MaterialTheme.typography.bodySmall.fontSize
                        )
                    ) {
                        append(packPreview.name)
                    }
                    // For animated packs, a red label is appended after a space inside the same
                    // Text, so the title reads "name label".
                    if (packPreview.isAnimated) {
                        withStyle(
                            style = SpanStyle(
                                color = Color.Red,
                                fontSize = MaterialTheme.typography.bodySmall.fontSize
                            )
                        ) {
                            append(" ")
                            append(stringResource(id = R.string.animated_stickers))
                        }
                    }
                })

                Row(
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val thumbList = packPreview.thumbList
                    // Reads indices 0 through 3, so each pack needs at least four thumbnails or
                    // this throws IndexOutOfBoundsException. Four weights of 0.25 split the row
                    // equally.
                    for (i in 0..3) {
                        GlideImage(
                            model = thumbList[i],
                            contentDescription = stringResource(id = R.string.content_image_sticker),
                            modifier = Modifier
                                .weight(0.25f)
                                .fillMaxHeight(),
                            contentScale = ContentScale.Inside
                        )
                    }
                }
            }
        }
    })
}

@Composable
fun ExitAppConfirmation(show: MutableState<Boolean>, onConfirm: () -> Unit) {
    // Holds the banner across recompositions so it can load while the dialog is still hidden,
    // before the user presses back.
    val preloadedAd = remember { mutableStateOf<AdView?>(null) }
    val context = LocalContext.current

    // Keyed on the held banner. Setting it at the end triggers this effect once more, and the null
    // check makes that second run do nothing.
    LaunchedEffect(preloadedAd.value) {
        if (preloadedAd.value == null) {
            val adView = AdView(context)
            loadAd(adView, context)
            preloadedAd.value = adView
        }
    }
    // The preloaded banner is released with the screen.
    DisposableEffect(Unit) {
        onDispose { preloadedAd.value?.destroy() }
    }

    // The dialog closes only through the content's own controls.
    if (show.value) {
        Dialog(
            onDismissRequest = { /* Outside taps and back presses do not close the dialog. */ }
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.inverseSurface,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface
                ),
            ) {
                exitAppConfirmationContent(context, preloadedAd, show, onConfirm)
            }
        }
    }
}

/**
 * Ad size and unit id must both be set before loadAd, which starts the request. The string
 * resource to use depends on AdsRepository.isTest().
 */
fun loadAd(adView: AdView, context: Context) {
    adView.adSize = AdSize.MEDIUM_RECTANGLE
    adView.adUnitId = if (AdsRepository.isTest()) {
        context.getString(R.string.testBanner)
    } else {
        context.getString(R.string.squarebanner)
    }
    adView.loadAd(AdRequest.Builder().build())
}

@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun FeatureThatRequiresNotificationPermission(onDismiss: () -> Unit) {
    // Runtime notification permission exists only from API 33. On older versions, onDismiss is
    // called directly during composition, which clears the caller's flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val notificationPermissionState =
            rememberPermissionState(permission = Manifest.permission.POST_NOTIFICATIONS)
        val isAlreadyGranted = notificationPermissionState.status.isGranted
        // When the permission is already granted, nothing is drawn and onDismiss is not called.
        if (!isAlreadyGranted) {
            // Local visibility hides the dialog at once when a button is pressed, without waiting
            // for the caller's flag to recompose this.
            val isVisible = remember { mutableStateOf(true) }
            if (isVisible.value) {
                Dialog(
                    onDismissRequest = { /* Outside taps and back presses do not close the dialog. */ }
                ) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.inverseSurface,
                            contentColor = MaterialTheme.colorScheme.inverseOnSurface
                        ),
                    ) {
                        featureDialogContent(onDismiss, notificationPermissionState, isVisible)
                    }
                }
            }
        }
    } else {
        onDismiss()
    }
}

/**
 * Process-wide, not Compose state, so changing it triggers no recomposition. The Idle add button
 * in StickerPackItem sets it to true.
 */
var userInteract = false

fun showInterstitial(
    activity: Activity,
    interstitialAd: InterstitialAd,
    onClosed: () -> Unit
) {
    // The callback is attached before show so that dismissing the ad always reaches onClosed.
    interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            onClosed()
        }
    }
    interstitialAd.show(activity)
}

/**
 * Reports the reward only after the ad is closed. Example: the user watches to the end, the
 * listener sets the flag, then dismissal calls onRewarded(true). If the user closes early, the
 * listener never ran and onRewarded(false) is called.
 */
fun showRewardedAd(
    activity: Activity,
    rewardedAd: RewardedAd,
    onRewarded: (Boolean) -> Unit
) {
    var isRewarded = false
    rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // Report whether the reward was earned once the ad is dismissed.
            onRewarded(isRewarded)
        }
    }
    // This lambda is the earned-reward listener. It only records the reward, so the caller hears
    // once, on dismissal.
    rewardedAd.show(activity) {
        isRewarded = true
    }
}

fun startActivity(activity: Activity, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    activity.startActivity(intent)
}

fun buySubscription(
    activity: Activity,
    billingClient: BillingClient,
    productDetails: ProductDetails
) {
    // Uses the first subscription offer's token. The !! makes this throw NullPointerException when
    // the product has no subscription offers.
    val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken!!
    val productDetailsParamsList = listOf(
        BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .setOfferToken(offerToken)
            .build()
    )

    // One product per flow; the billing result is delivered to the listener the billing client was
    // built with, not returned here.
    val billingFlowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(productDetailsParamsList)
        .build()

    // Launch the billing flow
    billingClient.launchBillingFlow(activity, billingFlowParams)
}

/**
 * Starts the in-app review flow and returns without waiting.
 */
fun showReviewPopUp(
    activity: Activity,
    manager: ReviewManager,
    reviewInfo: ReviewInfo
) {
    // fire the pop up and return.

    val flow = manager.launchReviewFlow(activity, reviewInfo)
    // The success listener does nothing, so callers learn nothing about the outcome.
    flow.addOnSuccessListener { _ ->
        // The flow has finished; the result is ignored.
    }
}

/**
 * Entry composable: the main screen, with the subscribe dialog on top. The dialog is driven by the
 * view model's subscribeDialogState, and its two buttons report back to the view model.
 */
@Composable
fun mainScreen(mainViewModel: MainViewModel, navController: NavController) {
    MainScreen(mainViewModel, navController)
    SubscribeDialog(
        mainViewModel.subscribeDialogState.value,
        onDismiss = { mainViewModel.onSubscribeDismissed() },
        onConfirm = { mainViewModel.onSubscribeConfirmed() }
    )
}

@Composable
fun mainScreenSliders(sliderList: List<Slider>) {
    // The page count is a lambda, so the pager reads the list size each time it asks. Each page
    // shows the slider at that index.
    HorizontalPager(state = rememberPagerState(pageCount = { sliderList.size })) {
        SliderItem(Modifier.fillMaxWidth().height(150.dp).padding(horizontal = 16.dp), sliderList[it])
    }
}

/** The pack at index as a card; for non-premium users a native ad follows every third pack. */
@Composable
fun mainScreenUiStates(stateList: List<UiState>, index: Int, model: MainViewModel, controller: NavController) {
    // Collected as Compose state, so buying premium recomposes every row and removes the ads.
    val isUserPremium by model.isUserPremium.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        StickerPackItem(
            uiState = stateList[index],
            onPackClicked = {
                model.currentlyViewingPack.value = it
                controller.navigate("STICKER_INNER")
            },
            onAddPackClicked = { model.onAddStickerButtonClicked(it) }
        )
        // With 0-based indices, index % 3 == 2 matches 2, 5, 8, …, so the ad sits under the third,
        // sixth, ninth pack.
        if (!isUserPremium && index % 3 == 2) NativeAdItem()
    }
}

/**
 * Puts the exit dialog's content inside the card's ColumnScope by delegating to
 * ExitAppConfirmationContent.Content with the same arguments.
 */
@Composable
fun ColumnScope.exitAppConfirmationContent(
    context: Context, preloadedAd: MutableState<AdView?>, show: MutableState<Boolean>, onConfirm: () -> Unit
) = with(ExitAppConfirmationContent(context, preloadedAd, show, onConfirm)) { Content() }

/** Says why the app asks for notifications; allow asks for the permission, both buttons close it. */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun featureDialogContent(onDismiss: () -> Unit, permissionState: PermissionState, isVisible: MutableState<Boolean>) {
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.notification_permission))
        Row {
            // Hides the dialog locally first, then starts the system permission request, then
            // clears the caller's flag. The request is started whatever the user then answers.
            TextButton(onClick = {
                isVisible.value = false
                permissionState.launchPermissionRequest()
                onDismiss()
            }) { Text(stringResource(R.string.allow)) }
            TextButton(onClick = {
                isVisible.value = false
                onDismiss()
            }) { Text(stringResource(R.string.not_now)) }
        }
    }
}

@Composable
fun addPackIcon() = Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.add_to_whatsapp_btn))

/** Fills the lists once the splash has the data. */
fun observeMainViewModel(mainViewModel: MainViewModel) = mainViewModel.loadPacks()

/** Starts the billing flow for each subscription the user confirms. */
suspend fun observeBilling(mainViewModel: MainViewModel, activity: Activity, app: App) {
    // collect suspends for as long as the flow emits, so this coroutine runs until MainScreen's
    // scope is cancelled. Every emitted ProductDetails starts one purchase flow on this activity,
    // using the billing client from the app container.
    mainViewModel.purchaseRequests.collect { buySubscription(activity, app.container.billingClient, it) }
}
