/*
 * Shows sticker categories and, after a tap, the packs that belong to the tapped category.
 * CategoryScreen draws one CategoryItem for each entry of the view model's categoryList and sends
 * a click to the route CATEGORY_INNER with the category id appended. categoryInnerScreen reads
 * that id back from the current back stack entry and keeps only the MainViewModel UI states whose
 * pack preview has the same category id. Each kept state is drawn by mainScreenUiStates.
 */
package com.lansara.arabstickerswtsp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.lansara.arabstickerswtsp.viewmodels.MainViewModel
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.models.raw.Category
import com.lansara.arabstickerswtsp.viewmodels.CategoryViewModel

@Composable
fun CategoryScreen(
    model: CategoryViewModel = viewModel(factory = CategoryViewModel.factory),
    navController: NavHostController
) {

    val categoryList = model.categoryList

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are taken by index straight from the list. A category with id 7 leads to the route
        // CATEGORY_INNER/7.
        items(categoryList.size) { index ->
            val category = categoryList[index]
            CategoryItem(
                category = category,
                onCategoryClicked = {
                    navController.navigate("CATEGORY_INNER/${it.id}")
                })
        }
    }

}

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun CategoryItem(category: Category, onCategoryClicked: (Category) -> Unit) {
    Card(
        onClick = {
            onCategoryClicked(category)
        }
    ) {
        Row(
            modifier = Modifier
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The Box stacks its children at its center. The 75dp circle drawable lies behind the
            // 70dp image, so 2.5dp of it shows on each side as a ring.
            Box(
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_category_circle),
                    stringResource(R.string.content_category_image),
                    modifier = Modifier
                        .size(75.dp)
                )
                GlideImage(
                    model = category.categoryLink,
                    contentDescription = stringResource(R.string.content_category_image),
                    modifier = Modifier
                        .size(70.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                )
            }
            // The height is fixed at 75dp, the same as the ring, so centering puts the name level
            // with the middle of the image.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(75.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = category.name, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}

/**
 * Leaves the model argument at its default, so the view model comes from viewModel with
 * CategoryViewModel.factory.
 */
@Composable
fun categoriesScreen(navController: NavHostController) = CategoryScreen(navController = navController)

/** The packs of the category in the route, as MAIN shows them. */
@Composable
fun categoryInnerScreen(mainViewModel: MainViewModel, navController: NavController) {
    // The cast needs this composable to run inside a navigation destination, whose back stack
    // entry is the current ViewModelStoreOwner. If the entry has no arguments, categoryId is null.
    val categoryId = (LocalViewModelStoreOwner.current as NavBackStackEntry).arguments?.getInt("id")
    // The filter runs again on each recomposition and keeps only the states whose categoryId
    // equals the id from the route.
    val packs = mainViewModel.uiStateList.filter { it.packPreview.categoryId == categoryId }
    LazyColumn(
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The index points into the filtered packs, so that same list is passed as stateList.
        // Passing uiStateList would pair the indices with the wrong packs.
        items(packs.size) { index ->
            mainScreenUiStates(stateList = packs, index = index, model = mainViewModel, controller = navController)
        }
    }
}
