/*
 * Shows the user's own editor sticker packs, taken from the view model, either as an empty-state
 * prompt or as a scrolling list of cards, and lets the user open or delete a pack. The screen
 * observes myPackUiState and calls fetchMyPacksList once when it enters composition. Clicks become
 * navigation routes of the form "EDITOR_PACK?id=...", with "new" for a fresh pack and the pack
 * identifier for an existing one. Deleting takes two steps: the card's button stores the pack as a
 * pending request, which shows a confirmation dialog, and only confirming calls deletePack.
 */
package com.lansara.arabstickerswtsp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.models.PackPreview
import com.lansara.arabstickerswtsp.viewmodels.EditorMyPackViewModel
import com.lansara.arabstickerswtsp.viewmodels.MyPackUiState

@Composable
fun EditorMyPacksScreen(
    model: EditorMyPackViewModel = viewModel(factory = EditorMyPackViewModel.factory),
    navHostController: NavHostController
) {

    val myPackUiState by model.myPackUiState
    // Holds the pack awaiting confirmation, and null means no dialog is shown. Because this uses
    // remember rather than rememberSaveable, a pending request does not survive recreation of the
    // activity.
    val deletePackRequest = remember { mutableStateOf<PackPreview?>(null) }
    if (deletePackRequest.value != null) {
        AlertConfirmationDialog(
            text = stringResource(R.string.delete_pack_confirmation),
            onCancel = { deletePackRequest.value = null },
            onConfirmed = { if (deletePackRequest.value != null) {
                model.deletePack(deletePackRequest.value!!)
                deletePackRequest.value = null
            } }
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The two state checks are separate ifs. For any state other than these two, the screen
        // shows only the background.
        if (myPackUiState is MyPackUiState.NoPacks) {
            NoPacks(modifier = Modifier.align(Alignment.Center)) {
                navHostController.navigate("EDITOR_PACK?id=new")
            }
        }

        if (myPackUiState is MyPackUiState.FilledPacks) {
            // The state is read through a delegated property, which Kotlin cannot smart-cast, so
            // an explicit cast is needed even after the is-check.
            val packsList = (myPackUiState as MyPackUiState.FilledPacks).packsList
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The items are built by index with no keys, so the list identifies rows by their
                // position.
                items(packsList.size) {
                    EditorPackItem(
                        packPreview = packsList[it],
                        onDeleteClick = { packPreview -> deletePackRequest.value = packPreview },
                        onPackClicked = {
                            navHostController.navigate("EDITOR_PACK?id=${it.identifier}")
                        }
                    )
                }
            }
        }

        // The key is a constant, so the fetch runs once when this Box enters composition and is
        // not repeated on recomposition.
        LaunchedEffect(key1 = true, block = {
            model.fetchMyPacksList()
        })
    }
}

@Composable
fun NoPacks(modifier: Modifier, onCreateNewPack: () -> Unit) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = stringResource(id = R.string.no_my_packs))
            Spacer(modifier = Modifier.height(8.dp))
            // The button label is the app name with an "s" appended.
            Button(onClick = { onCreateNewPack() }) { Text(text = stringResource(id = R.string.app_name) + "s") }
        }
    }
}


/**
 * Lays out a clickable card split by weight: 20 percent for the delete button and 80 percent for
 * the sticker preview strip.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun EditorPackItem(packPreview: PackPreview, onDeleteClick: (PackPreview) -> Unit, onPackClicked: (PackPreview) -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        onClick = { onPackClicked(packPreview) }
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(.2f), contentAlignment = Alignment.Center) {
                IconButton(
                    onClick = {
                        onDeleteClick(packPreview)
                    },
                    content = {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_delete_forever_24px),
                            contentDescription = stringResource(id = R.string.content_delete_pack)
                        )
                    }
                )
            }
            Column(
                modifier = Modifier.weight(.8f),
                ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Preview at most the first four stickers of the pack
                    for (index in 0 until minOf(4, packPreview.editorList.size)) {
                        // Row weights are shared out among the weighted children that are actually
                        // present. Four stickers therefore get a quarter of the width each, while
                        // two stickers at weight .25 each split the strip in half.
                        GlideImage(
                            model = packPreview.editorList[index],
                            contentDescription = stringResource(id = R.string.content_image_sticker),
                            modifier = Modifier.weight(.25f).fillMaxHeight(),
                            contentScale = ContentScale.Inside,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Wraps the screen for navigation, so the view model comes from the default viewModel factory
 * parameter.
 */
@Composable
fun editorPacksScreen(navController: NavHostController) = EditorMyPacksScreen(navHostController = navController)
