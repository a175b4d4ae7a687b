/*
 * Runs the app under Robolectric against a local stub server and checks billing, ads, consent and
 * the review prompt end to end. Each test waits for the main list to show its first pack before
 * acting. Billing objects are built by reflection from JSON, and the purchase listener is taken
 * from AppContainer by reflection, so purchases and product details can be fed in by hand. adViews
 * walks the view tree to count banner ads.
 */
package com.lansara.arabstickerswtsp

import android.content.pm.ApplicationInfo
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.ads.AdView
import com.lansara.arabstickerswtsp.di.AppContainer
import com.lansara.arabstickerswtsp.viewmodels.SplashViewModel
import com.lansara.arabstickerswtsp.viewmodels.SubscribeDialogUiState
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

@RunWith(RobolectricTestRunner::class)
class BillingAdsTest {
    /**
     * Starts the stub server before the rule launches MainActivity, so the activity has a server
     * to load from.
     */
    init {
        StubApiServer.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as App

    private fun adViews(view: View = compose.activity.window.decorView): List<AdView> =
        if (view is AdView) listOf(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { adViews(group.getChildAt(it)) } }.orEmpty()

    /**
     * ProductDetails has no public constructor, so its private String constructor is called with
     * JSON for a monthly subscription priced "US$2.99", the price the dialog text is later checked
     * against.
     */
    private fun productDetails(): ProductDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        .apply { isAccessible = true }
        .newInstance("""{"productId":"com.lansara.namestickers","type":"subs","title":"No ads","name":"No ads",
            "description":"","subscriptionOfferDetails":[{"offerIdToken":"offer","basePlanId":"monthly","offerTags":[],
            "pricingPhases":[{"formattedPrice":"US$2.99","priceAmountMicros":2990000,"priceCurrencyCode":"USD",
            "billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0}]}]}""")

    @Test
    fun subscribeDialogLoadsClosesWithoutBillingAndOffersThePriceItIsGiven() {
        compose.waitForText("Happy Faces")
        val vm = compose.activity.mainViewModel()
        compose.onNodeWithContentDescription(string(R.string.content_subscribe)).performClick()
        // Without billing details from the query, the dialog goes from Loading back to Hidden.
        compose.waitUntil(10_000) { vm.subscribeDialogState.value == SubscribeDialogUiState.Hidden }

        // Feeding details in by hand shows the price offer.
        compose.runOnUiThread { vm.onProductDetails(productDetails()) }
        compose.onNodeWithText(string(R.string.sub_offer1, "US$2.99")).assertExists()
        compose.onNodeWithText(string(R.string.sub_dismiss)).performClick()
        assertFalse(compose.exists(hasText(string(R.string.sub_title))))

        compose.onNodeWithContentDescription(string(R.string.content_subscribe)).performClick()
        compose.waitUntil(10_000) { vm.subscribeDialogState.value == SubscribeDialogUiState.Hidden }
        compose.runOnUiThread { vm.onProductDetails(productDetails()) }
        // Confirming closes the dialog, just as dismissing did.
        compose.onNodeWithText(string(R.string.sub_action)).performClick()
        compose.waitForIdle()
        assertFalse(compose.exists(hasText(string(R.string.sub_title))))
    }

    @Test
    fun aPurchaseMakesTheUserPremiumAndHidesTheAds() {
        compose.waitForText("Happy Faces")
        assertEquals(1, adViews().size)
        // A Purchase built from JSON and a signature string; the listener is then called with it
        // directly, as billing would call it after a purchase.
        val purchase = Purchase("""{"orderId":"GPA.1","packageName":"com.lansara.arabstickerswtsp",
            "productId":"com.lansara.namestickers","purchaseTime":1,"purchaseState":0,"purchaseToken":"token",
            "acknowledged":false}""", "signature")
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.purchaseState)
        val listener = AppContainer::class.java.getDeclaredField("purchasesUpdatedListener")
            .apply { isAccessible = true }.get(app.container) as PurchasesUpdatedListener
        compose.runOnUiThread {
            listener.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(purchase)
            )
        }
        assertTrue(app.container.sharedPreferencesManager.isSubscribed)
        // The purchase both stores the flag and restarts MainActivity, which is why a started
        // activity is checked here.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        compose.waitForIdle()
        assertFalse(compose.hasDescription(R.string.content_subscribe))
        assertEquals(0, adViews().size)

        // Opens the editor for a new pack and picks a slot; while editing, there is still no
        // banner.
        compose.onNodeWithContentDescription(string(R.string.make_pack)).performClick()
        compose.waitFor(hasContentDescription(string(R.string.add_image)))
        compose.onAllNodesWithContentDescription(string(R.string.add_image))[0].performClick()
        compose.waitForText("أحبك")
        compose.onNodeWithText("أحبك").performClick()
        compose.waitForText(string(R.string.save))
        assertEquals(0, adViews().size)
        // Three backs climb out of the editor screens, and the confirm button then closes the
        // dialog that appears.
        repeat(3) {
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
        }
        compose.onNodeWithText(string(R.string.confirm)).performClick()
        compose.waitForText("Happy Faces")

        // The overflow menu now offers unsubscribe. Categories and then back lead to the main
        // list, and one more back finishes the activity.
        compose.onNodeWithContentDescription(string(R.string.content_more)).performClick()
        compose.onNodeWithText(string(R.string.menu_unsubscribe)).assertExists()
        compose.onNodeWithText(string(R.string.menu_categories)).performClick()
        compose.waitForText("Funny")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Happy Faces")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun addingAnAnimatedPackReachesWhatsappWithoutARewardedAd() {
        compose.waitForText("Happy Faces")
        val pack = compose.activity.mainViewModel().uiStateList.first { it.packPreview.isAnimated }
        compose.runOnUiThread { compose.activity.mainViewModel().onAddStickerButtonClicked(pack) }
        compose.waitUntil(20_000) { compose.activity.whatsappIntent() != null }
    }

    @Test
    fun adUnitsAreTheTestOnesOnlyInADebuggableBuild() {
        compose.waitForText("Happy Faces")
        assertEquals(string(R.string.MainBanner), adViews().single().adUnitId)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        compose.activityRule.scenario.recreate()
        compose.waitForText("Happy Faces")
        assertEquals(string(R.string.testBanner), adViews().single().adUnitId)
    }

    @Test
    fun consentThatCannotBeAskedStaysFalseUntilUmpSaysTrue() {
        compose.waitForText("Happy Faces")
        val splash = SplashViewModel(app.container)
        assertNull(splash.canRequestAds.value)
        splash.consentState(false)
        assertEquals(false, splash.canRequestAds.value)
        splash.consentState(true)
        splash.consentState(false)
        assertEquals(true, splash.canRequestAds.value)
    }

    @Test
    fun aPackAddedToWhatsappAsksForAReviewAndGoesOnWithoutOne() {
        compose.waitForText("Happy Faces")
        WhatsAppWhitelist.install("calligraphy")
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) { compose.activity.mainViewModel().uiStateList.any { it.stickerUiState.value.toString().contains("AlreadyAdded") } }
        compose.waitForIdle()
        assertNull(shadowOf(compose.activity).nextStartedActivity)
        compose.onNodeWithText("Happy Faces").performClick()
        compose.waitForText("Add To WhatsApp")
    }
}
