/*
 * Shows one sticker pack's thumbnails in a grid, an enlarged preview of a tapped sticker, and a
 * bottom control for adding the pack to WhatsApp. PackDetailsScreen reads the pack from
 * MainViewModel and passes the same UiState to StickerGrid, StickerGridExpanded and
 * AddToWhatsappButton. StickerGrid and StickerGridExpanded share one selected index and one
 * LazyGridState, so a tap on a thumbnail opens an overlay that lines up with the grid underneath.
 * The add button hands the UiState back to the view model. Its stickerUiState then chooses what
 * the bottom area shows.
 */
package com.lansara.arabstickerswtsp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.bumptech.glide.integration.compose.GlideImage
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.ui.theme.semi_transparent_popup
import com.lansara.arabstickerswtsp.ui.theme.whatsapp_green
import com.lansara.arabstickerswtsp.viewmodels.MainViewModel
import com.lansara.arabstickerswtsp.viewmodels.StickerUiState
import com.lansara.arabstickerswtsp.viewmodels.UiState

private const val TAG = "PackDetailsScreen"

@Composable
fun PackDetailsScreen(mainViewModel: MainViewModel, navController: NavController){
    // Index of the sticker shown enlarged, -1 when none
    val expanded = remember { mutableIntStateOf(-1) }
    val gridState = rememberLazyGridState()

    // When no pack is set, nothing is drawn. Each later read of the value uses !! and depends on
    // this check.
    if(mainViewModel.currentlyViewingPack.value != null) {
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)){
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                AdInnerNote()

                // The grid and its overlay share the TopStart origin of this Box, so the overlay
                // draws directly over the grid.
                Box(contentAlignment = Alignment.TopStart) {
                    StickerGrid(mainViewModel.currentlyViewingPack.value!!, expanded, gridState)
                    if (expanded.intValue != -1) {
                        StickerGridExpanded(mainViewModel.currentlyViewingPack.value!!, expanded, gridState)
                    }
                }
            }

            // This is declared after the Column, so it draws above the grid, anchored to the
            // bottom centre of the outer Box.
            AddToWhatsappButton(modifier = Modifier.align(Alignment.BottomCenter),
                mainViewModel.currentlyViewingPack.value!!, onAddStickerButtonClicked = { value ->
                    mainViewModel.onAddStickerButtonClicked(value)
                })
        }
    }
}

@Composable
fun AddToWhatsappButton(modifier: Modifier, uiState: UiState, onAddStickerButtonClicked: (UiState) -> Unit) {
    Box(modifier = modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
        // All four checks test the type of this one value, so at most one branch draws. A state
        // matching none of them leaves the area empty.
        val stickerUiState = uiState.stickerUiState.value
        if (stickerUiState is StickerUiState.Idle) {
            Button(
                onClick = { onAddStickerButtonClicked(uiState) }, modifier = Modifier
                    .fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = whatsapp_green)
            ) {
                Text("Add To WhatsApp")
            }
        }

        if (stickerUiState is StickerUiState.Loading) {
            CircularProgressIndicator()
        }

        if (stickerUiState is StickerUiState.AlreadyAdded) {
            Text(stringResource(R.string.content_image_check))
        }

        if (stickerUiState is StickerUiState.Downloading) {
            // Unlike the Loading spinner, this indicator fills to match the download progress.
            CircularProgressIndicator(progress = stickerUiState.progress)
        }
    }
}

/**
 * rememberLazyGridState takes the underlying grid's index and offset only when this state is first
 * created. The overlay leaves composition when the index returns to -1, so each opening starts
 * from the grid's current scroll.
 */
@Composable
fun StickerGridExpanded(uiState: UiState, expanded: MutableState<Int>, gridState: LazyGridState){
    val stickerList =  uiState.packPreview.stickerList

    // This uses the same adaptive 75dp columns, padding and spacing as StickerGrid, and opens at its
    // scroll position, so cell N here sits exactly over thumbnail N. A tap anywhere on the overlay
    // resets the index to -1, which closes it.
    LazyVerticalGrid(columns = GridCells.Adaptive(75.dp),
        state = rememberLazyGridState(gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset),
        modifier = Modifier
            .background(semi_transparent_popup)
            .fillMaxHeight()
            .clickable { expanded.value = -1 },
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The index set by a thumbnail tap is used here to pick from stickerList, so thumbList and
        // stickerList are matched by position.
        items(stickerList.size) { index ->
            if (expanded.value == index){
                // graphicsLayer changes only drawing, not layout. A 75dp cell draws at 112.5dp,
                // scaled about its centre and moved 100 pixels down, and its neighbours keep their
                // places.
                GlideImage(
                    model = stickerList[index],
                    contentDescription = stringResource(R.string.content_image_sticker),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(75.dp)
                        .graphicsLayer(scaleX = 1.5f, scaleY = 1.5f, translationY = 100f)
                )
            } else {
                // These empty boxes match the real cells' size, so the selected sticker's cell
                // stays where its thumbnail is.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(75.dp))
            }
        }
    }
}

@Composable
fun StickerGrid(uiState: UiState, expanded: MutableState<Int>, gridState: LazyGridState){
    val thumbList = uiState.packPreview.thumbList

    // The state is hoisted to PackDetailsScreen so the overlay can copy this grid's scroll
    // position.
    LazyVerticalGrid(columns = GridCells.Adaptive(75.dp), state = gridState,
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(thumbList.size) { index ->
            GlideImage(
                model = thumbList[index],
                contentDescription = stringResource(R.string.content_image_sticker),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(75.dp)
                    .clickable {
                        // Writing the shared index causes PackDetailsScreen to recompose, and it
                        // then adds the overlay.
                        expanded.value = index
                    }
            )
        }
    }
}


@Composable
fun AdInnerNote(){
    // The text has 8dp padding at the top and sides but none below, so the grid starts right under
    // it.
    Text(text = stringResource(R.string.ad_notice_inner), modifier = Modifier
        .fillMaxWidth()
        .padding(PaddingValues(8.dp, 8.dp, 8.dp, 0.dp)), textAlign = TextAlign.Center)
}

/**
 * This takes the same arguments as PackDetailsScreen and forwards them unchanged.
 */
@Composable
fun stickerInnerScreen(mainViewModel: MainViewModel, navController: NavController) =
    PackDetailsScreen(mainViewModel, navController)
