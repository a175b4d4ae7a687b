/*
 * Shows a randomly chosen sticker pack in Compose. A spinner appears while the view model prepares
 * the pack. Once it is ready, a thumbnail grid appears with an overlay that enlarges a tapped
 * sticker, a refresh button that asks the view model for another pack, and an AddToWhatsappButton
 * whose result goes to the main view model. RandomScreen reads RandomViewModel.uiState and picks
 * LoadingRandomPack or RandomPack. RandomPack holds the selected index and passes one
 * LazyGridState to both StickerGrid and StickerGridExpanded, so the overlay opens where the grid
 * is scrolled. While a pack is shown, interstitial ads from the view model's flow are shown on the
 * hosting Activity.
 */
package com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.graphicsLayer
import com.bumptech.glide.integration.compose.GlideImage
import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.viewmodels.RandomUiState
import com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.viewmodels.RandomViewModel
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.models.PackPreview
import com.lansara.arabstickerswtsp.ui.AddToWhatsappButton
import com.lansara.arabstickerswtsp.ui.AdInnerNote
import com.lansara.arabstickerswtsp.ui.theme.semi_transparent_popup
import com.lansara.arabstickerswtsp.viewmodels.MainViewModel
import com.lansara.arabstickerswtsp.viewmodels.UiState

@Composable
fun RandomScreen(
    viewmodel: RandomViewModel = viewModel(factory = RandomViewModel.factory),
    mainViewModel: MainViewModel,
    navHostController: NavHostController
) {
    val uiState by viewmodel.uiState
    val context: Context = LocalContext.current
    // The Activity is needed because interstitialAd.show takes one; the cast assumes the
    // composition is hosted directly by an Activity.
    val activity = context as Activity

    // These are two independent checks, so any state other than Loading or Random draws nothing.
    if (uiState is RandomUiState.Loading) {
        LoadingRandomPack()
    }

    if (uiState is RandomUiState.Random) {
        // With a constant key, onLaunched runs once each time this branch enters composition; if
        // uiState leaves Random and returns, it runs again.
        LaunchedEffect(key1 = true) {
            viewmodel.onLaunched()
        }
        // Show interstitial ads as they are delivered; one collector while the pack is shown
        LaunchedEffect(key1 = true) {
            // collect suspends for as long as the branch stays composed and is cancelled when it
            // leaves, so ads emitted during Loading are not shown here.
            viewmodel.interstitialAdFlow.collect { interstitialAd ->
                interstitialAd.show(activity)
            }
        }
        RandomPack(
            viewmodel
        ) {
            // The UiState produced by AddToWhatsappButton is forwarded unchanged to the main view
            // model.
            mainViewModel.onAddStickerButtonClicked(it)
        }
    }
}

@Composable
fun RandomPack(
    viewmodel: RandomViewModel,
    onStickerClicked: (UiState) -> Unit
) {
    // This unchecked cast requires that RandomPack is composed only while uiState is Random;
    // RandomScreen keeps that rule.
    val uiState = (viewmodel.uiState.value as RandomUiState.Random)
    // A value of -1 means no sticker is selected; any other value is an index shared by thumbList
    // and stickerList.
    val state = remember {
        mutableIntStateOf(-1)
    }
    val gridState = rememberLazyGridState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AdInnerNote()

        // Box draws its children in order: the grid, then the overlay above it, then the button
        // row last, so the buttons stay tappable over the overlay.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            StickerGrid(uiState.state.packPreview, gridState) {
                state.value = it
            }
            // The overlay exists only while a sticker is selected; tapping it resets the index to
            // -1, which removes it.
            if (state.intValue != -1) {
                StickerGridExpanded(uiState.state.packPreview, state.intValue, gridState) {
                    state.value = -1
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomStart),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Modifier order matters here. size(56) then padding(16) leaves a 24dp area, so
                // the grey circle behind the icon is 24dp across.
                IconButton(
                    onClick = {
                        viewmodel.onRandomClicked()
                    },
                    modifier = Modifier
                        .size(56.dp)
                        .padding(16.dp)
                        .background(color= Color.LightGray, shape = CircleShape),
                    content = { RandomScreenIcon() }
                )
                // weight(1f) gives this button all the row width left after the 56dp refresh
                // button.
                AddToWhatsappButton(
                    Modifier.weight(
                        1f,
                        fill = true
                    ), uiState.state) { onStickerClicked(it) }
            }
        }
    }
}

@Composable
fun StickerGrid(
    packPreview: PackPreview,
    gridState: LazyGridState,
    onStickerClicked: (Int) -> Unit
) {
    val thumbList = packPreview.thumbList
    // With Adaptive, a 328dp width and 8dp spacing gives (328+8)/(75+8) ≈ 4.05, so 4 columns of
    // (328−24)/4 = 76dp each.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 75.dp),
        state = gridState,
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // There is one cell per thumbnail, and each item index is passed on as the sticker index
        // used for selection.
        items(thumbList.size) {
            StickerGridItem(it, onStickerClicked, thumbList)
        }
    }
}

@Composable
fun StickerGridExpanded(
    packPreview: PackPreview,
    selectedIndex:Int,
    gridState: LazyGridState,
    onClicked: () -> Unit
) {

    // Uses the same column spec as StickerGrid and opens at its scroll position, so its cells line
    // up with the thumbnails.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 75.dp),
        state = rememberLazyGridState(gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset),
        modifier = Modifier
            .background(semi_transparent_popup)
            .fillMaxHeight()
            .clickable {
                // Any tap anywhere on the overlay dismisses it, including a tap on the enlarged
                // sticker.
                onClicked()
            },
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The overlay's cells match the thumbnails only if stickerList and thumbList have the same
        // length and order.
        items(packPreview.stickerList.count()) {
            StickerGridExpandedItem(it, selectedIndex, packPreview )
        }
    }

}

@Composable
fun LoadingRandomPack() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.preparing_pack),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun StickerGridItem(index: Int, onStickerClicked: (Int) -> Unit, thumbList: List<String>) {
    // The index comes from items(thumbList.size), so it is always within thumbList.
    GlideImage(
        model = thumbList[index],
        contentDescription = stringResource(R.string.content_image_sticker),
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp)
            .clickable { onStickerClicked(index) }
    )
}

/** The selected sticker enlarged at its thumbnail's place; the other cells stay empty. */
@Composable
fun StickerGridExpandedItem(index: Int, selectedIndex: Int, packPreview: PackPreview) {
    // graphicsLayer scales around the centre, so the 75dp cell draws at 112.5dp, spilling 18.75dp
    // on each side. translationY is in pixels, not dp, and moves the image down.
    if (index == selectedIndex) {
        GlideImage(
            model = packPreview.stickerList[index],
            contentDescription = stringResource(R.string.content_image_sticker),
            modifier = Modifier
                .fillMaxWidth()
                .height(75.dp)
                .graphicsLayer(scaleX = 1.5f, scaleY = 1.5f, translationY = 100f)
        )
    } else {
        // The empty box keeps every row 75dp tall, so the overlay's rows stay aligned with the
        // thumbnail grid underneath.
        Box(modifier = Modifier.fillMaxWidth().height(75.dp))
    }
}

/**
 * This icon is the content of the circular refresh button in RandomPack.
 */
@Composable
fun RandomScreenIcon() = Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.content_random))
