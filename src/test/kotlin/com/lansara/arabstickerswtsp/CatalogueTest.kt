/*
 * Checks the catalogue end to end under Robolectric with the stub server: the main list, pack
 * details, categories, downloading and adding a pack, and the content provider that WhatsApp
 * reads. Tests find nodes by text and content description, so the string resources and the pack
 * names served by the stub must match. Whitelist state comes from WhatsAppWhitelist.install
 * followed by moving the activity through STARTED back to RESUMED; after that, cards show the
 * check mark instead of the add button.
 */
package com.lansara.arabstickerswtsp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import com.lansara.arabstickerswtsp.provider.StickerContentProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    init {
        StubApiServer.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Content descriptions of the add button and of each sticker image, read from resources so
     * they follow the current locale.
     */
    private val add get() = string(R.string.add_to_whatsapp_btn)
    private val sticker get() = string(R.string.content_image_sticker)

    /**
     * A card matches when some node inside it carries the add description, so !addButton means the
     * card has no add button.
     */
    private val addButton get() = hasAnyDescendant(hasContentDescription(add))

    /**
     * Matches a node whose content descriptions contain exactly count entries equal to of;
     * descriptions(4, sticker) is a card showing four sticker previews.
     */
    private fun descriptions(count: Int, of: String) = SemanticsMatcher("$count x $of") { node ->
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().count { it == of } == count
    }

    @Test
    fun mainShowsNoticeSlidersOneCardPerPackAndTheFab() {
        compose.waitForText("Happy Faces")
        compose.onNodeWithText(string(R.string.ad_notice)).assertExists()
        // Animated packs carry the animated label after the name.
        compose.onNodeWithText("Moving Moods ${string(R.string.animated_stickers)}").assertExists()
        listOf("Happy Faces", "Desert Days", "Calligraphy").forEach {
            compose.onNodeWithText(it).assert(descriptions(4, sticker)).assert(addButton)
        }
        assertTrue(compose.hasDescription(R.string.make_pack))

        // Tapping the first slider opens its link with an ACTION_VIEW intent.
        compose.onAllNodesWithContentDescription(string(R.string.content_image_slider))[0].performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/offer-1", intent.dataString)

        compose.menu(R.string.menu_categories)
        compose.waitForText("Funny")
        // The make-pack button is on the main list only, not on categories.
        assertFalse(compose.hasDescription(R.string.make_pack))
    }

    @Test
    fun detailsShowTheGridEnlargeOnTapAndFollowThePackState() {
        compose.waitForText("Happy Faces")
        WhatsAppWhitelist.install("desert_days")
        compose.onNodeWithText("Happy Faces").performClick()
        compose.waitForText("Add To WhatsApp")
        // Five stickers are in the grid. Tapping the third adds an enlarged copy as a sixth node,
        // and tapping that copy removes it.
        compose.onAllNodesWithContentDescription(sticker).assertCountEquals(5)
        compose.onAllNodesWithContentDescription(sticker)[2].performClick()
        compose.onAllNodesWithContentDescription(sticker).assertCountEquals(6)
        compose.onAllNodesWithContentDescription(sticker)[5].performClick()
        compose.onAllNodesWithContentDescription(sticker).assertCountEquals(5)

        // Desert Days was whitelisted above. After back and a resume cycle its card shows the
        // check, and its details show the check instead of the add button.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitFor(hasText("Desert Days").and(hasContentDescription(string(R.string.content_image_check))))
        compose.onNodeWithText("Desert Days").performClick()
        compose.waitForText(string(R.string.content_image_check))
        assertFalse(compose.exists(hasText("Add To WhatsApp")))
    }

    @Test
    @Config(qualifiers = "+h250dp")
    fun enlargedStickerSitsOverItsThumbnailInAScrolledGrid() {
        compose.waitForText(string(R.string.ad_notice))
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Happy Faces"))
        compose.onNodeWithText("Happy Faces").performClick()
        compose.waitForText("Add To WhatsApp")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(4)
        // The unmerged tree gives each sticker image its own node and bounds.
        val stickers = compose.onAllNodesWithContentDescription(sticker, useUnmergedTree = true)
        val thumb = stickers[1].fetchSemanticsNode().unclippedBoundsInRoot
        stickers[1].performClick()
        // The enlarged sticker is drawn over its thumbnail, 100px lower.
        assertEquals(thumb.center + Offset(0f, 100f), stickers.fetchSemanticsNodes().last().unclippedBoundsInRoot.center)
    }

    @Test
    fun categoriesListTheirOwnPacks() {
        compose.waitForText("Happy Faces")
        compose.menu(R.string.menu_categories)
        compose.waitForText("Funny")
        listOf("Moving", "Greetings").forEach { compose.onNodeWithText(it).assertExists() }

        // Funny lists two packs with add buttons and no Moving Moods entry; Greetings lists none.
        compose.onNodeWithText("Funny").performClick()
        compose.waitForText("Desert Days")
        assertFalse(compose.exists(hasText("Moving Moods", substring = true)))
        compose.onAllNodesWithContentDescription(add).assertCountEquals(2)
        compose.onNodeWithText("Desert Days").performClick()
        compose.waitForText("Add To WhatsApp")

        // Two backs return from the details to the category list.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Greetings").performClick()
        compose.waitForIdle()
        compose.onAllNodesWithContentDescription(add).assertCountEquals(0)
    }

    @Test
    fun addingAPackDownloadsItSendsTheIntentAndTheWhiteListMarksItAdded() {
        compose.waitForText("Happy Faces")
        // A 300 ms delay per response keeps the download slow enough to see the indeterminate bar,
        // the download title and then a progress above zero. finally restores the delay so later
        // steps run at full speed.
        StubApiServer.delayMillis = 300
        try {
            compose.onNodeWithText("Happy Faces").assert(addButton)
            compose.onAllNodesWithContentDescription(add)[0].performClick()
            compose.waitFor(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate))
            compose.waitForText(string(R.string.download_pack) + " Happy Faces")
            compose.waitFor(SemanticsMatcher("progress") {
                (it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current ?: 0f) > 0f
            })
        } finally {
            StubApiServer.delayMillis = 0
        }
        var intent: Intent? = null
        // The intent carries the pack id, the provider authority and the pack name as extras.
        compose.waitUntil(20_000) { compose.activity.whatsappIntent()?.also { intent = it } != null }
        assertEquals("happy_faces", intent!!.getStringExtra("sticker_pack_id"))
        assertEquals(StickerContentProvider.AUTHORITY, intent!!.getStringExtra("sticker_pack_authority"))
        assertEquals("Happy Faces", intent!!.getStringExtra("sticker_pack_name"))
        // The download stores five stickers and the tray under downloaded/<id> and adds the pack
        // to downloaded/contents.json.
        val dir = File(compose.activity.filesDir, "downloaded/happy_faces")
        assertEquals(listOf("1.webp", "2.webp", "3.webp", "4.webp", "5.webp", "tray.png"), dir.list()!!.sorted())
        assertTrue(File(compose.activity.filesDir, "downloaded/contents.json").readText().contains("happy_faces"))

        // A resume before the pack is whitelisted leaves the add button in place; once the pack is
        // installed, the next resume shows the check on that card only.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Happy Faces").assert(addButton)
        WhatsAppWhitelist.install("happy_faces")
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitFor(hasText("Happy Faces").and(hasContentDescription(string(R.string.content_image_check))))
        compose.onNodeWithText("Happy Faces").assert(!addButton)
        compose.onNodeWithText("Desert Days").assert(addButton)
    }

    @Test
    fun providerAnswersADownloadedPackAsWhatsAppQueriesIt() {
        compose.waitForText("Happy Faces")
        val pack = compose.activity.mainViewModel().uiStateList.first { it.packPreview.identifier == "happy_faces" }
        // Downloads the pack directly through the repository, without the add flow or ads, so the
        // provider has it on disk.
        runBlocking { (compose.activity.application as App).container.stickersRepository.downloadPack(pack.packPreview) {} }
        val resolver = compose.activity.contentResolver
        val base = "content://${StickerContentProvider.AUTHORITY}"

        // metadata answers one row for the downloaded pack, with its id, name and tray file.
        resolver.query(Uri.parse("$base/metadata"), null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("happy_faces", it.getString(it.getColumnIndexOrThrow("sticker_pack_identifier")))
            assertEquals("Happy Faces", it.getString(it.getColumnIndexOrThrow("sticker_pack_name")))
            assertEquals("tray.png", it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
        }
        resolver.query(Uri.parse("$base/stickers/happy_faces"), null, null, null, null)!!.use {
            assertEquals(5, it.count)
            it.moveToFirst()
            assertEquals("1.webp", it.getString(it.getColumnIndexOrThrow("sticker_file_name")))
        }
        // The bytes served for the tray and for a sticker equal the stub's source files.
        for (file in listOf("tray.png", "3.webp")) {
            val bytes = resolver.openAssetFileDescriptor(Uri.parse("$base/stickers_asset/happy_faces/$file"), "r")!!
                .createInputStream().use { it.readBytes() }
            assertArrayEquals(File("stubs/api/packs/happy_faces/$file").readBytes(), bytes)
        }
        // Unknown ids give empty cursors, not null or an exception.
        resolver.query(Uri.parse("$base/metadata/unknown"), null, null, null, null)!!.use { assertEquals(0, it.count) }
        resolver.query(Uri.parse("$base/stickers/unknown"), null, null, null, null)!!.use { assertEquals(0, it.count) }
    }
}
