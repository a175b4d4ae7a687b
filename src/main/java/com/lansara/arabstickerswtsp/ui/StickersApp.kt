/*
 * Builds the app's single Compose UI: a right-to-left scaffold whose top bar, bottom banner and
 * floating button appear or hide as the navigation destination changes, around a NavHost that maps
 * each string route to a screen. StickerApp creates the NavController and MainViewModel and passes
 * them down to MainView, StickerTopAppBar and TopLoader. CommonLaunchEffect starts one coroutine
 * per MainViewModel flow, so requests for interstitials, rewarded ads, WhatsApp hand-off, reviews,
 * toasts and analytics are acted on against the Activity. A pack request goes from
 * interstitialRequests, through an optional ad, into whatsappRequests, and from there to
 * StickerPackUtils. The file also holds keyboard-tracking helpers, intent launchers for store and
 * policy pages, and small text and icon composables.
 */
package com.lansara.arabstickerswtsp.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import com.google.android.play.core.review.ReviewManagerFactory
import com.lansara.arabstickerswtsp.App
import com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.ui.RandomScreen
import com.lansara.arabstickerswtsp.LocalWhatsappActivityStarter
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.repo.AdsRepository
import com.lansara.arabstickerswtsp.viewmodels.EditorViewModel
import com.lansara.arabstickerswtsp.viewmodels.MainViewModel
import com.lansara.arabstickerswtsp.viewmodels.StickerUiState
import com.lansara.arabstickerswtsp.viewmodels.SubscribeDialogUiState
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.launch

/**
 * Holds the LazyListState that StickerApp creates, so nested screens can read it without passing
 * it through every call. Reading it outside StickerApp's CompositionLocalProvider has no provided
 * value, so the default factory throws.
 */
val LocalListProvider = compositionLocalOf<LazyListState> {
    error("")
}

/**
 * Registered pattern for the pack editor. Both arguments are optional query parameters, so
 * EDITOR_PACK() gives "EDITOR_PACK", EDITOR_PACK("5") gives "EDITOR_PACK?id=5", and
 * EDITOR_PACK("5", "2") gives "EDITOR_PACK?id=5&editor_category_id=2". Each of these matches this
 * pattern.
 */
internal const val EDITOR_PACK_ROUTE = "EDITOR_PACK?id={id}&editor_category_id={editor_category_id}"

/** A route of EDITOR_PACK_ROUTE; a part left null takes the route's default. */
fun EDITOR_PACK(id: String? = null, editorCategoryId: String? = null): String =
    "EDITOR_PACK" + listOfNotNull(id?.let { "id=$it" }, editorCategoryId?.let { "editor_category_id=$it" })
        .joinToString("&").let { if (it.isEmpty()) "" else "?$it" }

private const val TAG = "StickersApp"

/**
 * Root composable. It owns the chrome flags that the destination listener sets and the handleExit
 * slot that the editor pack screen fills. It provides the list state and the layout direction to
 * every screen below it.
 */
@Composable
fun StickerApp() {
    val navController = rememberNavController()
    val mainViewModel = viewModel<MainViewModel>(factory = MainViewModel.factory)
    // Until the flow emits, the user counts as non-premium, so the banner and the subscribe star
    // can show briefly for a premium user.
    val isUserPremium by mainViewModel.isUserPremium.collectAsState(initial = false)
    val showAppAppBar = remember {
        mutableStateOf(false)
    }
    val showAppBottomBar = remember {
        mutableStateOf(false)
    }
    val showAppFab = remember {
        mutableStateOf(false)
    }
    // Throws unless the composition is hosted directly by a ComponentActivity, because the window
    // is needed below.
    val activity = LocalContext.current as ComponentActivity
    // Shared between MainView, which hands it to editorPackScreen, and the top bar. When it is
    // non-null, the back button calls it instead of popping the back stack.
    val handleExit = remember {
        mutableStateOf<(() -> Unit)?>(null)
    }
    // SideEffect runs after every successful recomposition, so these window settings are applied
    // again whenever StickerApp recomposes.
    SideEffect {
        // Light icons on both system bars
        activity.window.let { window ->
            val windowInsetsController =
                WindowCompat.getInsetsController(window, window.decorView)
            windowInsetsController.isAppearanceLightStatusBars = false
            windowInsetsController.isAppearanceLightNavigationBars = false
        }
        // Color contrast configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // isNavigationBarContrastEnforced exists only from API 29, so older devices skip this
            // call.
            activity.window.isNavigationBarContrastEnforced = false
        }
    }
    // Starts the long-lived flow collectors and the on-resume whitelist check once for the whole
    // app.
    CommonLaunchEffect(mainViewModel)
    DisposableEffect(true) {
        // Compares destination.route with the registered route strings, so renaming a route in
        // MainView must be matched here. For example, MAIN shows the FAB, app bar and banner;
        // EDITOR shows the app bar only; SPLASH shows none of them.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            showAppFab.value = destination.route == "MAIN"
            showAppAppBar.value = destination.route != "SPLASH"
            showAppBottomBar.value = destination.route != "EDITOR" && destination.route != "SPLASH"
        }
        navController.addOnDestinationChangedListener(listener)
        onDispose {
            navController.removeOnDestinationChangedListener(listener)
        }
    }
    // The FAB's expanded state follows whichever list attaches this state through
    // LocalListProvider.
    val listState = rememberLazyListState()
    val expandedFab by remember {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
        // step. The FAB is expanded only while the first item is at the top.
        derivedStateOf {
            listState.firstVisibleItemIndex == 0
        }
    }
    // Forces right-to-left layout for the whole app, whatever the device locale.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Rtl, LocalListProvider provides listState
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize(), topBar = {
                AnimatedVisibility(
                    showAppAppBar.value
                ) {
                    StickerTopAppBar(
                        navController, mainViewModel, isUserPremium, handleExit.value
                    )
                }
            }, bottomBar = {
                AnimatedVisibility(showAppBottomBar.value) {
                    // The slot stays empty for premium users even while AnimatedVisibility is
                    // visible.
                    if (isUserPremium.not()) AdmobBanner()
                }
            }, floatingActionButton = {
                AnimatedVisibility(
                    showAppFab.value,
                    enter = slideInVertically { it },
                    exit = slideOutVertically { it }) {
                    // Navigates with no arguments, so the editor route takes id "new" and the
                    // default editor_category_id. sharedEditorViewModel then builds a view model
                    // for a new pack.
                    ExtendedFloatingActionButton(
                        text = { makePackText() },
                        icon = {
                            addStickerIcon()
                        },
                        expanded = expandedFab,
                        onClick = {
                            navController.navigate(EDITOR_PACK(editorCategoryId = null))
                        })
                }
            }
        ) {
            // Applies the scaffold's inner padding so screens sit between the top bar and the
            // banner.
            Box(
                Modifier
                    .padding(it)
            ) {
                MainView(
                    Modifier,
                    navController,
                    mainViewModel,
                    showAppAppBar,
                    showAppBottomBar,
                    handleExit
                )
                // Declared after MainView inside the Box, so the download banner is drawn on top
                // of the current screen at the top edge.
                TopLoader(
                    modifier = Modifier
                        .align(
                            Alignment.TopCenter
                        ), mainViewModel = mainViewModel
                )
            }
        }
    }
}

/**
 * Shows a progress header while MainViewModel reports a pack download. Nothing is drawn when the
 * pack is null or its state is Idle.
 */
@Composable
fun TopLoader(modifier: Modifier, mainViewModel: MainViewModel) {
    val currentState = mainViewModel.currentlyDownloadingPack
    if (currentState.value != null) {
        Column(
            modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Read into a local because a State's value cannot be smart-cast. The null check above
            // only decides whether the Column is emitted.
            val currentData = currentState.value
            if (currentData != null) {
                Log.d(TAG, "TopLoader: ${currentData.stickerUiState}")
                val stickerUiState = currentData.stickerUiState.value
                // Only non-Idle states show the pack name. Loading adds an indeterminate bar,
                // Downloading adds a bar filled to its progress, and any other state shows the
                // text alone.
                if (stickerUiState !is StickerUiState.Idle) {
                    Text(
                        text = stringResource(R.string.download_pack) + " " + currentData.packPreview.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    if (stickerUiState is StickerUiState.Loading) LinearProgressIndicator()
                    // progress is passed as a lambda, so the bar reads the current value at draw
                    // time.
                    if (stickerUiState is StickerUiState.Downloading) LinearProgressIndicator(progress = {
                        stickerUiState.progress
                    })
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }

        }
    }


}

/**
 * Wraps RandomScreen so the NavHost entry matches the other lowercase screen calls.
 */
@Composable
fun randomScreen(mainViewModel: MainViewModel, navController: NavHostController) =
    RandomScreen(mainViewModel = mainViewModel, navHostController = navController)

//region sharedEditorViewModel
@Composable
internal fun sharedEditorViewModel(entry: NavBackStackEntry): EditorViewModel {
    // "new" means a pack that does not exist yet
    val factory =
        EditorViewModel.createFactory(
            entry.arguments?.getString(
                "id"
            )?.run {
                // The route's default id "new" becomes null here, so the factory receives no id
                // and treats the pack as new. Any other string is passed through unchanged.
                if (this == "new") null else this
            }, entry.arguments?.getString("editor_category_id")
        )
    // The view model is scoped to the given back-stack entry. Screens that pass the same entry
    // share one EditorViewModel, and it is cleared when that entry leaves the back stack.
    return viewModel(
        entry, factory = factory
    )
}
//endregion

@Composable
fun MainView(
    modifier: Modifier,
    navController: NavHostController,
    mainViewModel: MainViewModel,
    showAppBar: MutableState<Boolean>,
    showBottomBar: MutableState<Boolean>,
    handleExit: MutableState<(() -> Unit)?>
) {

    // Starts at SPLASH. Pop transitions default to none, and only the routes below that set
    // popEnterTransition or popExitTransition animate on back.
    NavHost(
        navController = navController,
        startDestination = "SPLASH",
        modifier = modifier,
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None }
    ) {
        //region splashScreen
        composable("SPLASH") {
            splashScreen(navController)
        }
        //endregion

        //region mainScreen
        composable(
            "MAIN",
            enterTransition = { fadeIn() },
            exitTransition = { fadeOut() }
        ) {
            mainScreen(mainViewModel, navController)
        }
        //endregion

        //region randomScreen
        composable(
            "RANDOM",
            enterTransition = { fadeIn() },
            exitTransition = { fadeOut() }
        ) {
            randomScreen(mainViewModel, navController)
        }
        //endregion

        //region STICKER_INNER
        composable(
            "STICKER_INNER",
            enterTransition = {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start
                )
            },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.End
                )
            }
        ) {
            stickerInnerScreen(mainViewModel, navController)
        }
        //endregion

        //region CATEGORIES_SCREEN
        composable(
            "CATEGORIES",
            enterTransition = { slideInVertically() },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = { slideOutVertically() }
        ) {
            categoriesScreen(navController)
        }
        //endregion

        //region CATEGORY_INNER
        composable(
            "CATEGORY_INNER/{id}", arguments = listOf(navArgument("id") {
                // A missing id becomes 0, so CATEGORY_INNER without an argument still resolves.
                type = NavType.IntType
                defaultValue = 0
            }),
            enterTransition = {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start
                )
            },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.End
                )
            }
        ) {
            categoryInnerScreen(mainViewModel, navController)
        }
        //endregion

        //region EDITOR_PACKS_LIST
        composable(
            "EDITOR_PACKS",
            enterTransition = {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start
                )
            },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.End
                )
            }
        ) {
            editorPacksScreen(navController)
        }
        //endregion

        //region EDITOR_PACK
        composable(
            EDITOR_PACK_ROUTE,
            arguments = listOf(navArgument("id") {
                type = NavType.StringType
                defaultValue = "new"
            }, navArgument("editor_category_id") {
                type = NavType.StringType
                defaultValue = ""
            }),
            enterTransition = { fadeIn() },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = { fadeOut() }
        ) {
            // Passes the shared slot so this screen can replace the top bar's back action while it
            // is shown.
            editorPackScreen(navController, handleExit)
        }
        //endregion

        //region EDITOR_STICKER_SELECTOR
        composable(
            "EDITOR_SELECTOR?selected_id={selected_id}",
            arguments = listOf(navArgument("selected_id") {
                // A missing selected_id arrives as -1.
                type = NavType.IntType
                defaultValue = -1
            }),
            enterTransition = {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.End
                )
            },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start
                )
            }
        ) {
            editorSelectorScreen(navController)
        }
        //endregion

        //region EDITOR
        composable(
            "EDITOR",
            enterTransition = {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.End
                )
            },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start
                )
            }
        ) {
            editorScreen(navController)
        }
        //endregion
    }
}



/**
 * The top bar switches between two layouts. A back button appears when there is a previous entry;
 * otherwise it shows the subscribe star for non-premium users and the overflow menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerTopAppBar(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    isUserPremium: Boolean,
    handleExit: (() -> Unit)?
) {
    val showAppBackButton = remember {
        mutableStateOf(false)
    }
    DisposableEffect(true) {
        // NavController invokes a newly added listener at once with the current destination, so
        // the back button is correct from the first frame.
        val listener = NavController.OnDestinationChangedListener { _, _, _ ->
            showAppBackButton.value = (navController.previousBackStackEntry != null)
        }
        navController.addOnDestinationChangedListener(listener)
        onDispose {
            navController.removeOnDestinationChangedListener(listener)
        }
    }
    TopAppBar(title = {
        topBarTitle()
    }, navigationIcon = {
        if (showAppBackButton.value) {
            // Uses the handleExit captured at this composition. When handleExit is null, the back
            // button pops one entry.
            IconButton(onClick = {
                if (handleExit != null) {
                    handleExit()
                } else {
                    navController.popBackStack()
                }
            }) {
                backIcon()
            }
        }
    }, actions = {
        if (!showAppBackButton.value) {
            if (!isUserPremium) {
                IconButton(onClick = {
                    mainViewModel.onSubscribeDialogClicked()
                }) {
                    subscribeIcon()
                }
            }
        }
        if (!showAppBackButton.value) {
            MoreMenu(navController, isUserPremium)
        }
    })
}

/**
 * Shows an AdMob banner sized to the screen width. The AdView is destroyed when the AndroidView is
 * released.
 */
@Composable
fun AdmobBanner(modifier: Modifier = Modifier) {
    // on below line we are creating a variable for configuration and getting the screen width.
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp
    // ad size is calculated as an adaptive size for the screen width.
    val context = LocalContext.current
    // Anchored adaptive size for the current orientation. It is computed on each composition, but
    // only the value captured when the view was created is applied.
    val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, screenWidthDp)
    // on below line we are creating and initializing our adview.
    AndroidView(factory = { adContext ->
        AdView(adContext).apply {
            setAdSize(adSize)
            // AdsRepository.isTest selects between the test and the production unit id string
            // resources.
            adUnitId = if (AdsRepository.isTest()) adContext.getString(R.string.testBanner)
            else adContext.getString(R.string.MainBanner)
            loadAd(AdRequest.Builder().build())
        }
    }, modifier = Modifier.fillMaxWidth(), onRelease = { it.destroy() }
    )
}

/**
 * Shows the subscription dialog for any state other than Hidden and passes that state to
 * subscribeDialogContent.
 */
@Composable
fun SubscribeDialog(
    show: SubscribeDialogUiState, onDismiss: () -> Unit = {}, onConfirm: () -> Unit
) {
    if (show !is SubscribeDialogUiState.Hidden) {
        // Dismiss requests are ignored, so a back press or a tap outside does not close the
        // dialog. It stays until the state becomes Hidden, as far as this code shows.
        Dialog(onDismissRequest = { }) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp), colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            ) {
                subscribeDialogContent(
                    show, onConfirm, onDismiss
                )
            }
        }
    }
}

/**
 * The overflow menu. Each item closes the menu first, then navigates or opens an external page.
 * The unsubscribe item is listed only for premium users.
 */
@Composable
fun MoreMenu(navController: NavHostController, isUserPremium: Boolean) {
    val expanded = remember { mutableStateOf(false) }
    // Throws unless the host context is an Activity, because the external launches use it.
    val context = LocalContext.current as Activity
    Row(
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
    ) {
        IconButton(onClick = { expanded.value = true }) {
            moreIcon()
        }
        // The inverse-surface background sets the menu apart from the app bar behind it.
        DropdownMenu(expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.background(MaterialTheme.colorScheme.inverseSurface),
            content = {
                DropdownMenuItem(text = {
                    categoriesItemText()
                }, onClick = {
                    expanded.value = false
                    navController.navigate("CATEGORIES")
                })
                DropdownMenuItem(text = {
                    editorPacksItemText()
                }, onClick = {
                    expanded.value = false
                    navController.navigate("EDITOR_PACKS")
                })
                DropdownMenuItem(text = {
                    randomItemText()
                }, onClick = {
                    expanded.value = false
                    navController.navigate("RANDOM")
                })
                DropdownMenuItem(text = {
                    rateUsItemText()
                }, onClick = {
                    expanded.value = false
                    startRateUs(context)
                })
                DropdownMenuItem(text = {
                    ourAppsItemText()
                }, onClick = {
                    expanded.value = false
                    startOurApps(context)
                })
                if (isUserPremium) DropdownMenuItem(text = {
                    unsubscribeItemText()
                }, onClick = {
                    expanded.value = false
                    startUnSubscribe(context)
                })
                DropdownMenuItem(text = {
                    privacyPolicyItemText()
                }, onClick = {
                    expanded.value = false
                    startPrivacyPolicy(context)
                })
            })
    }
}

/**
 * Wires MainViewModel's one-off request flows to Activity-bound actions, and runs the whitelist
 * check on every resume.
 */
@Composable
fun CommonLaunchEffect(
    mainViewModel: MainViewModel
) {
    val scope = rememberCoroutineScope()
    val activity = LocalContext.current as Activity
    val launcher = LocalWhatsappActivityStarter.current
    // The updated-state wrapper is read only once, when the DisposableEffect below starts, so the
    // observer stays on the first lifecycle.
    val lifecycleOwner = rememberUpdatedState(LocalLifecycleOwner.current)
    // Keyed on a constant, so it runs once per entry into composition. Each collector gets its own
    // coroutine so that one suspended collect cannot block the others. The remembered scope is
    // cancelled when this composable leaves composition.
    LaunchedEffect(true) {
        scope.apply {
            launch {
                collectInterstitialRequests(mainViewModel, activity)
            }
            launch {
                collectWhatsappRequests(mainViewModel, launcher, activity)
            }
            launch {
                collectRewardedRequests(mainViewModel, launcher, activity)
            }
            launch {
                collectReviewRequests(mainViewModel, activity)
            }
            launch {
                collectMessages(mainViewModel, activity)
            }
            launch {
                collectAnalyticsEvents(mainViewModel, activity)
            }
        }
    }
    // Adding the observer replays the events up to the current state. A lifecycle that is already
    // resumed therefore triggers the whitelist check at once.
    DisposableEffect(true) {
        val lifecycle = lifecycleOwner.value.lifecycle
        val callback = LifecycleEventObserver { source, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                Log.d(TAG, "CommonLaunchEffect: onResume")
                // Runs on each ON_RESUME, including returning from WhatsApp or the store.
                mainViewModel.launchWhiteListCheck()
            }
        }
        lifecycle.run {
            addObserver(callback)
        }
        onDispose {
            lifecycle.removeObserver(callback)
        }
    }

}

/**
 * When no installed app handles the URI, nothing is opened and the failure is logged.
 */
fun startActivityFromUri(activity: Activity, uri: String) {
    // Opens the given URI with an ACTION_VIEW intent, letting the system choose the handler.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    try {
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.e(TAG, "No app opens $uri", e)
    }
}

/**
 * Opens the privacy policy page in a browser or another viewer.
 */
fun startPrivacyPolicy(activity: Activity) {
    startActivityFromUri(
        activity, "https://apps-developer.example/privacy-policy.html"
    )
}

/**
 * Opens the store's page for this app, found by its package name. It needs an app that handles the
 * market scheme.
 */
fun startRateUs(activity: Activity) {
    startActivityFromUri(
        activity, "market://details?id=" + activity.application.packageName
    )
}

/**
 * Opens a store search for the publisher's apps.
 */
fun startOurApps(activity: Activity) {
    startActivityFromUri(
        activity, "http://play.google.com/store/search?q=pub:Example Developer&c=apps"
    )
}

/**
 * Opens the Play Store subscriptions page, where the user manages or cancels subscriptions.
 */
fun startUnSubscribe(activity: Activity) {
    startActivityFromUri(
        activity, "https://play.google.com/store/account/subscriptions"
    )
}
/**
 * Clears focus when the keyboard closes after it had opened during the current focus. A field that
 * gains focus before the keyboard shows does not lose focus just because the keyboard is still
 * hidden.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Modifier.clearFocusOnKeyboardDismiss(): Modifier = composed {

    var isFocused by remember { mutableStateOf(false) }
    // Without this flag, the first effect run after focusing would see the IME hidden and clear
    // focus at once.
    var keyboardAppearedSinceLastFocused by remember { mutableStateOf(false) }

    // The IME insets and the effect are read only while focused. Losing focus leaves composition
    // of this branch and cancels the effect.
    if (isFocused) {
        val imeIsVisible = WindowInsets.isImeVisible
        val focusManager = LocalFocusManager.current

        // Rerun on every IME visibility change. The sequence focus, keyboard shown, keyboard
        // hidden ends with clearFocus. The sequence focus, keyboard still hidden does nothing.
        LaunchedEffect(imeIsVisible) {
            if (imeIsVisible) {
                keyboardAppearedSinceLastFocused = true
            } else if (keyboardAppearedSinceLastFocused) {
                focusManager.clearFocus()
            }
        }
    }

    // Acts only on changes, so repeated events with the same focus value keep the flag. Gaining
    // focus resets the flag for the new session.
    onFocusEvent {
        if (isFocused != it.isFocused) {
            isFocused = it.isFocused
            if (isFocused) {
                keyboardAppearedSinceLastFocused = false
            }
        }
    }
}
/**
 * Treats the keyboard as open when the part of the root view hidden below the visible frame is
 * more than 15% of the root view's height.
 */
fun View.isKeyboardOpen(): Boolean {
    val rect = Rect()
    this.getWindowVisibleDisplayFrame(rect)
    // Example with a 2000 px root: a visible bottom of 1400 hides 600 px, more than 300, so the
    // result is true. A visible bottom of 1950 hides 50 px, so the result is false.
    return (this.rootView.height - rect.bottom) > (this.rootView.height * 0.15)
}

/**
 * Gives a State that follows isKeyboardOpen for the current view. It is recomputed on every global
 * layout pass.
 */
@Composable
fun rememberIsKeyboardOpen(): State<Boolean> {
    val view = LocalView.current
    // The initial value is computed synchronously, so the first frame already reflects the
    // keyboard.
    return produceState(
        initialValue = view.isKeyboardOpen()
    ) {
        val viewTreeObserver = view.viewTreeObserver

        // Global layout fires after any layout change, not only keyboard changes. Setting the same
        // Boolean again does not trigger recomposition.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            value = view.isKeyboardOpen()
        }

        viewTreeObserver.addOnGlobalLayoutListener(listener)

        // Removes the listener from the observer it was added to, when the caller leaves
        // composition.
        awaitDispose {
            viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
}

/**
 * This and the composables below render one string resource each, as a Text, or as an Icon whose
 * content description is that string.
 */
@Composable
fun makePackText() = Text(stringResource(R.string.make_pack))

@Composable
fun addStickerIcon() = Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.make_pack))

@Composable
fun topBarTitle() = Text(stringResource(R.string.app_name))

@Composable
fun backIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.content_back))

@Composable
fun subscribeIcon() = Icon(Icons.Filled.Star, contentDescription = stringResource(R.string.content_subscribe))

@Composable
fun moreIcon() = Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.content_more))

@Composable
fun categoriesItemText() = Text(stringResource(R.string.menu_categories))

@Composable
fun editorPacksItemText() = Text(stringResource(R.string.menu_my_packs))

@Composable
fun randomItemText() = Text(stringResource(R.string.menu_random))

@Composable
fun rateUsItemText() = Text(stringResource(R.string.menu_rate_us))

@Composable
fun ourAppsItemText() = Text(stringResource(R.string.menu_our_apps))

@Composable
fun unsubscribeItemText() = Text(stringResource(R.string.menu_unsubscribe))

@Composable
fun privacyPolicyItemText() = Text(stringResource(R.string.menu_privacy_policy))

/** Shows an interstitial, when one loads, before a pack the user asked for goes to WhatsApp. */
suspend fun collectInterstitialRequests(mainViewModel: MainViewModel, activity: Activity) {
    // Requests come from interstitialRequests, and each pack ends up in whatsappRequests either
    // directly or after the ad closes. An interstitial is loaded only when userInteract is true.
    // The flag is reset for every request, so the next pack skips the ad unless the flag is set
    // again.
    val adsRepository = (activity.application as App).adsRepository
    mainViewModel.interstitialRequests.collect { pack ->
        val ad = if (userInteract) adsRepository.loadInterstitial(activity) else null
        userInteract = false
        if (ad == null) mainViewModel.whatsappRequests.emit(pack)
        else showInterstitial(activity, ad) { mainViewModel.whatsappRequests.tryEmit(pack) }
    }
}

/** Sends each ready pack to WhatsApp. */
suspend fun collectWhatsappRequests(mainViewModel: MainViewModel, launcher: ActivityResultLauncher<Intent>, activity: Activity) {
    // Processes packs one at a time, in the order they were emitted. The launcher receives
    // WhatsApp's result.
    mainViewModel.whatsappRequests.collect { StickerPackUtils.addStickerPackToWhatsApp(activity, it, launcher) }
}

/** Animated packs go to WhatsApp once a rewarded ad was watched, or at once when none loads. */
suspend fun collectRewardedRequests(mainViewModel: MainViewModel, launcher: ActivityResultLauncher<Intent>, activity: Activity) {
    // Loads a fresh rewarded ad for every request. If none loads, the pack goes to WhatsApp
    // without an ad. If the user closes the ad without earning the reward, the pack is not sent.
    val adsRepository = (activity.application as App).adsRepository
    mainViewModel.rewardedRequests.collect { pack ->
        val ad = adsRepository.loadRewarded(activity)
        if (ad == null) StickerPackUtils.addStickerPackToWhatsApp(activity, pack, launcher)
        else showRewardedAd(activity, ad) { rewarded ->
            if (rewarded) StickerPackUtils.addStickerPackToWhatsApp(activity, pack, launcher)
        }
    }
}

/** Asks Play for an in-app review once a pack was added; without the Play Store nothing shows. */
suspend fun collectReviewRequests(mainViewModel: MainViewModel, activity: Activity) {
    // Each emission creates a review manager and starts a review flow. The pop-up is shown only
    // when requesting the review info succeeds, and failures are dropped without a message.
    mainViewModel.reviewRequests.collect {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) showReviewPopUp(activity, manager, request.result)
        }
    }
}

/** Shows the view model's messages. */
suspend fun collectMessages(mainViewModel: MainViewModel, activity: Activity) {
    // Each message becomes a short toast on the Activity.
    mainViewModel.messages.collect { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
}

/** Logs the view model's analytics events. */
suspend fun collectAnalyticsEvents(mainViewModel: MainViewModel, activity: Activity) {
    // Each event is forwarded unchanged to the app container's Firebase Analytics helper.
    val analytics = (activity.application as App).container.firebaseAnalyticsHelper
    mainViewModel.analyticsEvents.collect { analytics.logEvent(it) }
}
