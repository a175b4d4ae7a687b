/*
 * Shows editor templates grouped by category: a scrollable tab row sits over a horizontal pager,
 * and each page is a grid of cards. Categories come from the view model's editorSelectionCategory
 * state, which is fetched on entry, and nothing is drawn until that state is Success. One
 * PagerState is shared by the tabs and the pager, and an optional categoryId scrolls it to a given
 * category. Tapping a card stores it in selectedEditorObject and navigates to "EDITOR". EditorItem
 * draws a template's image with its text box on top, and AutoResizedText can shrink that text to
 * fit.
 */
package com.lansara.arabstickerswtsp.ui

import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.integration.compose.GlideImage
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.models.editor.EditorCategory
import com.lansara.arabstickerswtsp.models.editor.EditorObject
import com.lansara.arabstickerswtsp.viewmodels.EditorSelectionState
import com.lansara.arabstickerswtsp.viewmodels.EditorViewModel
import kotlinx.coroutines.launch

private const val TAG = "EditorSelectionScreen"

@Composable
fun EditorSelectionScreen(
    editorViewModel: EditorViewModel,
    navHostController: NavHostController,
    categoryId: Int? = null
) {
    val editorSelectionCategory = editorViewModel.editorSelectionCategory
    // The page count is read through a lambda, so it follows the state as it changes: it is 0
    // until Success, then it is the number of categories.
    val pagerState = rememberPagerState(
        pageCount = {
            (editorSelectionCategory.value as? EditorSelectionState.Success)?.editorCategoryList?.size
                ?: 0
        }
    )

    // Fetch categories only once when the screen is created
    LaunchedEffect(true) {
        // The constant key means the fetch runs once each time this screen enters composition, not
        // on every recomposition.
        editorViewModel.fetchEditorCategories()
    }

    // Scroll to the specified page once the success and data are available
    LaunchedEffect(editorSelectionCategory.value) {
        categoryId?.let {
            Log.d(TAG, "EditorSelectionScreen: $it")
            val state = editorSelectionCategory.value
            if (it != -1 && state is EditorSelectionState.Success) {
                val index = state.editorCategoryList.indexOfFirst { category -> category.id == it }
                if (index != -1) {
                    pagerState.animateScrollToPage(index)
                }
            }
        }
    }


    Column(modifier = Modifier.fillMaxSize()) {
        val state = editorSelectionCategory.value
        // Loading and error states leave the column empty.
        if (state is EditorSelectionState.Success) {
            val listCategory = state.editorCategoryList
            // Both composables get the same pagerState, so a tab tap moves the pager and a swipe
            // changes the selected tab.
            TabLayout(listCategory, pagerState)
            TabContent(pagerState, editorViewModel, listCategory, navHostController)
        }
    }
}


@Composable
fun TabLayout(editorCategoryList: List<EditorCategory>, pagerState: PagerState) {
    // Clicks run outside composition, so the scroll animation needs a scope tied to this
    // composable.
    val scope = rememberCoroutineScope()
    ScrollableTabRow(
        selectedTabIndex = pagerState.currentPage,
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        edgePadding = 16.dp,
    ) {
        // Each tab index equals a page index, because the tabs and the pager are built from the
        // same list.
        editorCategoryList.forEachIndexed { index, category ->
            Tab(
                selected = pagerState.currentPage == index,
                onClick = {
                    scope.launch {
                        pagerState.animateScrollToPage(index)
                    }
                },
                text = { TabTitle(category = category) },
                unselectedContentColor = MaterialTheme.colorScheme.onSurface,
                selectedContentColor = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.background(MaterialTheme.colorScheme.surface)

            )
        }
    }
}


@Composable
fun TabContent(
    pagerState: PagerState,
    editorViewModel: EditorViewModel,
    listCategory: List<EditorCategory>,
    navHostController: NavHostController
) {
    // The page index is valid for listCategory because pageCount comes from the size of this same
    // Success list.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize()
    ) { index ->
        EditorSelectionSection(
            editorViewModel,
            listCategory[index].editorObject
        ) { selected ->
            editorViewModel.selectedEditorObject.value = selected
            // The selection is written to the view model before navigation, so it is already set
            // when the route changes.
            navHostController.navigate("EDITOR")
        }
    }
}


@Composable
fun EditorSelectionSection(
    editorViewModel: EditorViewModel,
    list: List<EditorObject>,
    onItemClicked: (EditorObject) -> Unit
) {
    // Adaptive cells fit as many columns of at least 100dp as the width allows. For example, 344dp
    // after padding with 8dp spacing gives (344+8)/(100+8) = 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 100.dp),
        modifier = Modifier.padding(horizontal = 8.dp),
        contentPadding = PaddingValues(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(list.size) { index ->
            EditorCardItem(
                modifier = Modifier
                    .aspectRatio(0.8f)
                    .clip(RoundedCornerShape(8.dp)),
                editorObject = list[index]
            ) { selected ->
                onItemClicked(selected)
            }
        }
    }
}

@Composable
fun EditorCardItem(
    modifier: Modifier,
    editorObject: EditorObject,
    onItemClicked: (EditorObject) -> Unit
) {
    // Each card keeps its own remembered style, starting at titleMedium with 22sp. EditorItem is
    // not resizable by default, so the style stays at that size in the grid.
    Card(onClick = { onItemClicked(editorObject) }) {
        val titleMedium = MaterialTheme.typography.titleMedium
        val state = remember { mutableStateOf(titleMedium.copy(fontSize = 22.sp)) }
        // The caller's modifier (0.8 aspect ratio, rounded clip) sizes the image box. The "edit"
        // strip below it is not affected.
        EditorItem(modifier, editorObject,state=state,)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primaryContainer)
                .padding(4.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.edit),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodySmall
            )
        }

    }
}

/**
 * Defaults: the text default needs editorObject.text to be non-null, because !! throws otherwise.
 * isThumb picks thumbLink over link, and requestBuilderTransform defaults to leaving the Glide
 * request unchanged.
 */
@Composable
fun EditorItem(
    modifier: Modifier,
    editorObject: EditorObject,
    isThumb: Boolean = true,
    state: MutableState<TextStyle> = mutableStateOf(MaterialTheme.typography.titleMedium.copy(fontSize = 22.sp)),
    requestBuilderTransform: (RequestBuilder<Drawable>) -> RequestBuilder<Drawable> = { it },
    text: MutableState<String> = mutableStateOf(editorObject.text!!),
    isResizable: Boolean = false
) {

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {

        GlideImage(
            model = if (isThumb) editorObject.thumbLink else editorObject.link,
            contentDescription = stringResource(R.string.content_image_sticker),
            modifier = Modifier.fillMaxSize(),
            requestBuilderTransform = requestBuilderTransform
        )

        // Orientation "b" places the text box at the bottom start and "l" at the top end. Any
        // other value, including null, places it at the top start.
        val alignment = when (editorObject.orientation) {
            "b" -> Alignment.BottomStart
            "l" -> Alignment.TopEnd
            else -> Alignment.TopStart
        }

        // The text box size is a fraction of the image box. For example, textWidthVal 256 gives
        // 256/512 = 0.5 of the width.
        val boxModifier = Modifier
            .align(alignment)
            .fillMaxWidth(editorObject.textWidthVal / 512f)
            .fillMaxHeight(editorObject.textHeightVal / 512f)


        Box(
            modifier = boxModifier,
            contentAlignment = Alignment.Center,
        ) {
            Log.d(TAG, "EditorItem: ${text.value}")

            AutoResizedText(
                editorObject,
                state,
                modifier = Modifier.align(Alignment.Center),
                color = Color(android.graphics.Color.parseColor(editorObject.color!!)),
                isResizable = isResizable,
                text = text.value
            )
        }

    }

}

/** EDITOR_SELECTOR with EDITOR_PACK's view model; selected_id is the category to open first. */
@Composable
fun editorSelectorScreen(navController: NavHostController) {
    // The cast throws unless this runs inside a navigation destination whose ViewModelStoreOwner
    // is its back stack entry.
    val entry = LocalViewModelStoreOwner.current as NavBackStackEntry
    // getBackStackEntry throws if EDITOR_PACK_ROUTE is not on the back stack. remember keeps the
    // lookup until this destination's entry changes.
    val packEntry = remember(entry) { navController.getBackStackEntry(EDITOR_PACK_ROUTE) }
    // Bundle.getInt returns 0 when "selected_id" is absent. In that case the screen scrolls only
    // if some category has id 0, and null is passed only when there are no arguments at all.
    EditorSelectionScreen(sharedEditorViewModel(packEntry), navController, entry.arguments?.getInt("selected_id"))
}

@Composable
fun TabTitle(category: EditorCategory) = Text(category.title)

/**
 * The template's text in its font; when resizable it shrinks the font until the text fits its box
 * (each overflow takes a tenth off, down to 8sp).
 */
@Composable
fun AutoResizedText(
    editorObject: EditorObject,
    style: MutableState<TextStyle>,
    modifier: Modifier,
    color: Color,
    isResizable: Boolean,
    text: String
) {
    val context = LocalContext.current
    // The font is loaded once per editorObject. A null from getFont leaves the default font family
    // in place.
    val fontFamily = remember(editorObject) { editorObject.getFont(context)?.let { FontFamily(it) } }
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = style.value,
        fontFamily = fontFamily,
        textAlign = TextAlign.Center,
        onTextLayout = { result ->
            if (isResizable && result.hasVisualOverflow && style.value.fontSize.value > 8f) {
                // Each layout that overflows writes a font size 10% smaller. This causes
                // recomposition and a new layout, so the text keeps shrinking until it fits or the
                // size is no longer above 8sp. For example, 22sp goes to 19.8, then 17.82, and so
                // on. The last step can land below 8, as in 8.5 to 7.65.
                style.value = style.value.copy(fontSize = style.value.fontSize * 0.9f)
            }
        }
    )
}
