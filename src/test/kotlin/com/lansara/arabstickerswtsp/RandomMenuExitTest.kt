/*
 * Covers MainActivity's random pack screen, the more menu, back handling on MAIN and the
 * notification prompt, under Robolectric with StubApiServer started before each launch. subscribe
 * makes a user premium by setting isSubscribed on the app container's sharedPreferencesManager,
 * then waits for the UI to settle. Started activities and permission requests are read back from
 * Robolectric shadows. The random pack is checked in filesDir/random, in contents.json and through
 * StickerContentProvider.
 */
package com.lansara.arabstickerswtsp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.gson.Gson
import com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.viewmodels.RandomViewModel
import com.lansara.arabstickerswtsp.models.serilized.MainSerializedJson
import com.lansara.arabstickerswtsp.provider.StickerContentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RandomMenuExitTest {
    init {
        StubApiServer.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val sticker get() = string(R.string.content_image_sticker)

    private fun subscribe() {
        (compose.activity.application as App).container.sharedPreferencesManager.isSubscribed = true
        // Lets the UI settle and recompose for the new premium state before the test goes on.
        compose.waitForIdle()
    }

    @Test
    fun randomPackIsPreparedShownRenewedAndAddedToWhatsapp() {
        compose.waitForText("Happy Faces")
        // delayMillis is raised before Random opens and reset once preparing_pack shows, so the
        // test has time to see that screen.
        StubApiServer.delayMillis = 100
        compose.menu(R.string.menu_random)
        compose.waitForText(string(R.string.preparing_pack))
        StubApiServer.delayMillis = 0
        compose.waitForText("Add To WhatsApp")
        val contents = File(compose.activity.filesDir, "random/contents.json")
        val first = contents.readText()
        // The first pack's sticker count in contents.json is how many sticker images the screen
        // must show.
        val size = Gson().fromJson(first, MainSerializedJson::class.java).stickerPacks!![0].stickers.size
        compose.onAllNodesWithContentDescription(sticker).assertCountEquals(size)
        // Clicking sticker 1 adds one more node with the same description, last at index size;
        // clicking that node removes it again.
        compose.onAllNodesWithContentDescription(sticker)[1].performClick()
        compose.onAllNodesWithContentDescription(sticker).assertCountEquals(size + 1)
        compose.onAllNodesWithContentDescription(sticker)[size].performClick()
        compose.onAllNodesWithContentDescription(sticker).assertCountEquals(size)

        compose.onNodeWithContentDescription(string(R.string.content_random)).performClick()
        // Renewing rewrites contents.json, so the wait ends when its text differs from the first
        // version.
        compose.waitUntil(20_000) { contents.readText() != first }
        compose.waitForText("Add To WhatsApp")
        var shown = 0
        // Counts show() calls; emitting it into the flow of the RandomViewModel that held() finds
        // must show it exactly once.
        val interstitial = object : InterstitialAd() { override fun show(activity: Activity) { shown++ } }
        compose.activity.held(RandomViewModel::class.java).interstitialAdFlow.tryEmit(interstitial)
        compose.waitForIdle()
        assertEquals(1, shown)
        compose.onNodeWithText("Add To WhatsApp").performClick()
        var intent: Intent? = null
        compose.waitUntil(20_000) { compose.activity.whatsappIntent()?.also { intent = it } != null }
        val id = intent!!.getStringExtra("sticker_pack_id")!!
        // The sent id belongs to the renewed pack, so it is absent from the first contents.
        assertFalse(first.contains(id))
        val pack = Gson().fromJson(contents.readText(), MainSerializedJson::class.java).stickerPacks!![0]
        assertEquals(id, pack.identifier)
        assertEquals("https://play.google.com/store/apps/developer?id=Sample Studio", pack.publisherWebsite)
        // Compared with the sorted directory listing, so this holds only when the imageFile names
        // plus tray.png already come out in sorted order.
        assertEquals(pack.stickers.map { it.imageFile } + "tray.png", File(compose.activity.filesDir, "random/$id").list()!!.sorted())
        val base = "content://${StickerContentProvider.AUTHORITY}"
        compose.activity.contentResolver.query(Uri.parse("$base/stickers/$id"), null, null, null, null)!!.use {
            assertEquals(pack.stickers.size, it.count)
        }
        compose.activity.contentResolver.query(Uri.parse("$base/metadata"), null, null, null, null)!!.use {
            // With no id, the metadata query is expected to return two rows.
            assertEquals(2, it.count)
        }
    }

    @Test
    fun moreMenuOpensItsPagesAndUnsubscribeOnlyForPremium() {
        compose.waitForText("Happy Faces")
        val shadow = shadowOf(compose.activity)
        // Each call removes and returns the next started activity's data, so every menu item is
        // checked against its own launch.
        fun sent() = shadow.nextStartedActivity.dataString
        compose.menu(R.string.menu_rate_us)
        assertEquals("market://details?id=com.lansara.arabstickerswtsp", sent())
        compose.menu(R.string.menu_our_apps)
        assertTrue(sent()!!.startsWith("http://play.google.com/store/search"))
        compose.menu(R.string.menu_privacy_policy)
        assertEquals("https://apps-developer.example/privacy-policy.html", sent())
        // With checkActivities on, Robolectric fails any start that no activity resolves; rate us
        // must then start nothing without crashing the test.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.menu(R.string.menu_rate_us)
        assertNull(shadow.nextStartedActivity)
        shadowOf(compose.activity.application).checkActivities(false)
        compose.onNodeWithContentDescription(string(R.string.content_more)).performClick()
        // A user who is not premium gets no unsubscribe item.
        assertFalse(compose.exists(hasText(string(R.string.menu_unsubscribe))))
        compose.onNodeWithText(string(R.string.menu_categories)).performClick()
        compose.waitForText("Funny")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Happy Faces")

        subscribe()
        // Once premium, unsubscribe opens the subscriptions page and Random still reaches its
        // pack.
        compose.menu(R.string.menu_unsubscribe)
        assertEquals("https://play.google.com/store/account/subscriptions", sent())
        compose.menu(R.string.menu_random)
        compose.waitForText("Add To WhatsApp")
    }

    @Test
    fun backOnMainAsksNonPremiumUsersAndLetsPremiumUsersGo() {
        compose.waitForText("Happy Faces")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // A user who is not premium is asked before leaving; cancel closes the dialog and the
        // activity keeps running.
        compose.onNodeWithText(string(R.string.app_exit_confirm)).assertExists()
        compose.onNodeWithText(string(R.string.cancel)).performClick()
        assertFalse(compose.exists(hasText(string(R.string.app_exit_confirm))))
        assertFalse(compose.activity.isFinishing)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Choosing exit finishes the activity.
        compose.onNodeWithText(string(R.string.exit)).performClick()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun premiumBackFinishesAtOnce() {
        compose.waitForText("Happy Faces")
        subscribe()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // A premium user leaves without being asked.
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun notificationPromptShowsOnceAndAsksForThePermission() {
        compose.waitForText(string(R.string.notification_permission))
        // Allow closes the prompt and requests POST_NOTIFICATIONS.
        compose.onNodeWithText(string(R.string.allow)).performClick()
        assertFalse(compose.exists(hasText(string(R.string.notification_permission))))
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        compose.menu(R.string.menu_categories)
        compose.waitForText("Funny")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Happy Faces")
        // Coming back to MAIN from Categories must not show the prompt again.
        assertFalse(compose.exists(hasText(string(R.string.notification_permission))))
    }
}
