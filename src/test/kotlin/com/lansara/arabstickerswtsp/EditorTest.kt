/*
 * Drives MainActivity's pack editor end to end under Robolectric on a 411x2000dp screen, with
 * StubApiServer started before the rule launches the activity. Each test starts on MAIN and opens
 * a new pack with openNewPack. fillSlot then walks one slot through four steps in order: the slot,
 * a selector tab, a template, and the editor's Save. Slots are told apart only by content
 * description: empty ones carry add_image and filled ones carry content_editor_edit, so counting
 * each gives the pack's state. Saved results are checked three ways: the files under
 * filesDir/editor, the text of store.json, and StickerContentProvider queries.
 */
package com.lansara.arabstickerswtsp

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasSetTextAction
import com.lansara.arabstickerswtsp.provider.StickerContentProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class EditorTest {
    /**
     * Runs when the test class is built, before the compose rule launches MainActivity at test
     * start, so the app's first requests find the server running.
     */
    init {
        StubApiServer.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the resource is looked up on each read; empty and filled are the only marks the
     * tests use to tell a free slot from a used one.
     */
    private val empty get() = string(R.string.add_image)
    private val filled get() = string(R.string.content_editor_edit)
    private val files get() = compose.activity.filesDir

    /**
     * Goes through the dispatcher, so the screen's registered back callbacks run; that is how the
     * exit and editor-closing behaviour is reached.
     */
    private fun back() = compose.activity.onBackPressedDispatcher.onBackPressed()

    private fun openNewPack() {
        // "Happy Faces" is a pack on MAIN; waiting for it first makes sure MAIN has loaded before
        // the make_pack button is looked up.
        compose.waitForText("Happy Faces")
        compose.onNodeWithContentDescription(string(R.string.make_pack)).performClick()
        compose.waitFor(hasContentDescription(empty))
    }

    /** Fills the first empty slot from the template with that text, through the selector and the editor. */
    private fun fillSlot(template: String, tab: String = "Love") {
        // Index 0 is the first empty slot in tree order; filled slots stop matching, so repeated
        // calls fill successive slots.
        compose.onAllNodesWithContentDescription(empty)[0].performClick()
        compose.waitForText(tab)
        compose.onNodeWithText(tab).performClick()
        compose.waitForText(template)
        compose.onNodeWithText(template).performClick()
        saveInEditor()
    }

    /**
     * Save is clicked only once it is shown and enabled; the closing wait for a filled description
     * confirms the editor returned and a slot took the sticker.
     */
    private fun saveInEditor() {
        compose.waitFor(hasText(string(R.string.save)).and(isEnabled()))
        compose.onNodeWithText(string(R.string.save)).performClick()
        compose.waitFor(hasContentDescription(filled))
    }

    /**
     * Tests only check whether an id, or the key "identifier", appears anywhere in this text.
     */
    private fun store() = File(files, "editor/store.json").readText()

    @After
    fun clearUseRequestedSize() {
        // Runs after every test, even a failing one, so the window-size property set by
        // editorEditsTheTextAndSaveFillsTheSlot never carries into later tests.
        System.clearProperty(USE_REQUESTED_SIZE)
    }

    @Test
    fun fabOpensANewPackWithTenEmptySlots() {
        openNewPack()
        // A new pack starts with exactly ten free slots and already offers the add button.
        compose.onAllNodesWithContentDescription(empty).assertCountEquals(10)
        compose.onNodeWithText(string(R.string.add_to_whatsapp_btn)).assertExists()
    }

    @Test
    fun selectorShowsATabPerCategoryAndItsTemplates() {
        openNewPack()
        // Opening a slot shows the Love tab with its template while the Friends tab is listed
        // beside it; switching tabs shows that tab's templates.
        compose.onAllNodesWithContentDescription(empty)[0].performClick()
        compose.waitForText("Love")
        compose.onNodeWithText("Friends").assertExists()
        compose.onNodeWithText("أحبك").assertExists()
        compose.onNodeWithText("Friends").performClick()
        compose.waitForText("صديقي")
        compose.onNodeWithText("صديقي").performClick()
        // Picking a template opens the editor, and the picked text must still be on screen once
        // Save is enabled.
        compose.waitFor(hasText(string(R.string.save)).and(isEnabled()))
        compose.onNodeWithText("صديقي").assertExists()
    }

    @Test
    fun editorEditsTheTextAndSaveFillsTheSlot() {
        // Robolectric gives a wrap-content window such as EditorDialog's the whole screen unless told to use the size
        // it asked for; then each layout measures the dialog at two widths and its text field never gets idle.
        System.setProperty(USE_REQUESTED_SIZE, "true")
        openNewPack()
        compose.onAllNodesWithContentDescription(empty)[0].performClick()
        compose.waitForText("أحبك")
        compose.onNodeWithText("أحبك").performClick()
        // Edit text becomes enabled once the editor is ready.
        compose.waitFor(hasText(string(R.string.edit_text)).and(isEnabled()))

        compose.onNodeWithText(string(R.string.edit_text)).performClick()
        // Sets the text directly on the only node with a set-text action, the editor's field,
        // instead of typing keys.
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("لا")) }
        // Cancel must discard the typed text, so the template text is still shown.
        compose.onNodeWithText(string(R.string.cancel)).performClick()
        compose.onNodeWithText("أحبك").assertExists()

        compose.onNodeWithText(string(R.string.edit_text)).performClick()
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("سلام")) }
        // Confirm replaces the text: the new one is shown and the old one is gone.
        compose.onNodeWithText(string(R.string.confirm)).performClick()
        compose.onNodeWithText("سلام").assertExists()
        assertFalse(compose.exists(hasText("أحبك")))

        saveInEditor()
        // Saving one slot leaves nine of the ten empty.
        compose.onAllNodesWithContentDescription(empty).assertCountEquals(9)
        // Exactly one pack directory sits under editor beside store.json; it must hold only 0.webp
        // and tray.png.
        val dir = File(files, "editor").listFiles()!!.single { it.isDirectory }
        assertEquals(listOf("0.webp", "tray.png"), dir.list()!!.sorted())
        // The sticker must be 512x512 pixels and the tray 96x96.
        for ((file, size) in listOf("0.webp" to 512, "tray.png" to 96)) {
            val bitmap = BitmapFactory.decodeFile(File(dir, file).path)
            assertEquals(size, bitmap.width)
            assertEquals(size, bitmap.height)
        }
    }

    @Test
    fun filledSlotReopensItsTemplateAndDeleteAsksFirst() {
        openNewPack()
        fillSlot("مرحبا")
        // A filled slot reopens the editor on the template it was made from, shown by that
        // template's text.
        compose.onNodeWithContentDescription(filled).performClick()
        compose.waitFor(hasText(string(R.string.save)).and(isEnabled()))
        compose.onNodeWithText("مرحبا").assertExists()
        // Back closes the editor and leaves the slot filled.
        back()
        compose.waitFor(hasContentDescription(filled))

        // Delete asks first: cancel keeps the one filled slot, confirm returns the pack to ten
        // empty slots.
        compose.onNodeWithContentDescription(string(R.string.content_delete)).performClick()
        compose.onNodeWithText(string(R.string.delete_confirmation)).assertExists()
        compose.onNodeWithText(string(R.string.cancel)).performClick()
        compose.onAllNodesWithContentDescription(filled).assertCountEquals(1)
        compose.onNodeWithContentDescription(string(R.string.content_delete)).performClick()
        compose.onNodeWithText(string(R.string.confirm)).performClick()
        compose.onAllNodesWithContentDescription(empty).assertCountEquals(10)
    }

    @Test
    fun addToWhatsappSavesThePackAndSendsItsIntent() {
        openNewPack()
        fillSlot("أحبك")
        compose.onNodeWithText(string(R.string.add_to_whatsapp_btn)).performClick()
        var intent: Intent? = null
        // The intent is captured inside the condition, because nextStartedActivityForResult
        // removes what it returns, so a second call would give null.
        compose.waitUntil(10_000) { compose.activity.whatsappIntent()?.also { intent = it } != null }
        val id = intent!!.getStringExtra("sticker_pack_id")!!
        assertEquals(StickerContentProvider.AUTHORITY, intent!!.getStringExtra("sticker_pack_authority"))
        // Adding saves the pack, so its id must now appear in store.json.
        assertTrue(store().contains(id))

        val resolver = compose.activity.contentResolver
        val base = "content://${StickerContentProvider.AUTHORITY}"
        resolver.query(Uri.parse("$base/metadata/$id"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The first add publishes image_data_version "1".
            assertEquals("1", it.getString(it.getColumnIndexOrThrow("image_data_version")))
            assertEquals("https://play.google.com/store/apps/developer?id=Sample Publisher",
                it.getString(it.getColumnIndexOrThrow("sticker_pack_publisher_website")))
        }
        // The provider lists one sticker for the pack.
        resolver.query(Uri.parse("$base/stickers/$id"), null, null, null, null)!!.use { assertEquals(1, it.count) }
        val tray = resolver.openAssetFileDescriptor(Uri.parse("$base/stickers_asset/$id/tray.png"), "r")!!
        // The tray asset the provider serves must be exactly as long as the file on disk.
        assertEquals(File(files, "editor/$id/tray.png").length(), tray.length)

        // Adding a second sticker and sending again must raise the version to "2" and list two
        // stickers.
        fillSlot("مرحبا")
        compose.onNodeWithText(string(R.string.add_to_whatsapp_btn)).performClick()
        compose.waitUntil(10_000) { compose.activity.whatsappIntent() != null }
        resolver.query(Uri.parse("$base/metadata/$id"), null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("2", it.getString(it.getColumnIndexOrThrow("image_data_version")))
        }
        resolver.query(Uri.parse("$base/stickers/$id"), null, null, null, null)!!.use { assertEquals(2, it.count) }
    }

    @Test
    fun backAsksAndLeavingDropsWhatWasNotSaved() {
        openNewPack()
        fillSlot("أحبك")
        compose.onNodeWithText(string(R.string.add_to_whatsapp_btn)).performClick()
        // Only the first sticker is saved by this add; the slot filled next is never sent.
        compose.waitUntil(10_000) { compose.activity.whatsappIntent() != null }
        fillSlot("مرحبا")

        back()
        // Leaving with unsaved changes asks first; cancel keeps both filled slots.
        compose.onNodeWithText(string(R.string.exit_confirm)).assertExists()
        compose.onNodeWithText(string(R.string.cancel)).performClick()
        compose.onAllNodesWithContentDescription(filled).assertCountEquals(2)
        back()
        // Confirm leaves the editor and returns to MAIN.
        compose.onNodeWithText(string(R.string.confirm)).performClick()
        compose.waitForText("Happy Faces")

        compose.menu(R.string.menu_my_packs)
        compose.waitFor(hasContentDescription(string(R.string.content_delete_pack)))
        compose.onNodeWithContentDescription(string(R.string.content_delete_pack)).performClick()
        compose.onNodeWithText(string(R.string.cancel)).performClick()
        // The unmerged tree is used for counting because merged nodes can hide a child's content
        // description; the saved pack shows one sticker image.
        compose.onAllNodesWithContentDescription(string(R.string.content_image_sticker), useUnmergedTree = true).assertCountEquals(1)
        compose.onAllNodesWithContentDescription(string(R.string.content_image_sticker))[0].performClick()
        compose.waitFor(hasContentDescription(filled))
        // Reopening the pack shows only the saved sticker; the unsent second slot was dropped.
        compose.onAllNodesWithContentDescription(filled).assertCountEquals(1)
    }

    @Test
    fun myPacksListsSavedPacksAndDeletesOneAfterConfirmation() {
        compose.waitForText("Happy Faces")
        compose.menu(R.string.menu_my_packs)
        // With no saved packs, My packs shows its empty-state text.
        compose.waitForText(string(R.string.no_my_packs))
        // The node with app_name plus "s" leads from the empty list into a new pack's editor.
        compose.onNodeWithText(string(R.string.app_name) + "s").performClick()
        compose.waitFor(hasContentDescription(empty))
        fillSlot("أحبك")
        fillSlot("مرحبا")
        compose.onNodeWithText(string(R.string.add_to_whatsapp_btn)).performClick()
        compose.waitUntil(10_000) { compose.activity.whatsappIntent() != null }
        back()
        // Confirming the exit returns to My packs, where the saved pack now shows its delete
        // button and two sticker images.
        compose.onNodeWithText(string(R.string.confirm)).performClick()

        compose.waitFor(hasContentDescription(string(R.string.content_delete_pack)))
        compose.onAllNodesWithContentDescription(string(R.string.content_image_sticker), useUnmergedTree = true).assertCountEquals(2)
        compose.onNodeWithContentDescription(string(R.string.content_delete_pack)).performClick()
        compose.onNodeWithText(string(R.string.delete_pack_confirmation)).assertExists()
        // Confirming deletion empties the list, and store.json no longer holds any "identifier"
        // key.
        compose.onNodeWithText(string(R.string.confirm)).performClick()
        compose.waitForText(string(R.string.no_my_packs))
        assertFalse(store().contains("identifier"))
    }

    private companion object {
        const val USE_REQUESTED_SIZE = "robolectric.windowManager.useRequestedSize"
    }
}
