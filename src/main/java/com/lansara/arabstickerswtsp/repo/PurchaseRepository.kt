/*
 * Talks to Play Billing about one subscription product and keeps the subscribed flag in
 * SharedPreferenceManager, whose flow isSubscribed exposes. Each query first goes through connect,
 * which reuses a connection already reported OK and otherwise starts one and waits for setup.
 * refreshPurchases writes the flag only on an OK answer, then acknowledges each purchase that
 * still needs it. handlePurchase is public, so purchases from other callbacks can be passed in as
 * well.
 */
package com.lansara.arabstickerswtsp.repo

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.lansara.arabstickerswtsp.utils.SharedPreferenceManager
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class PurchaseRepository(
    private val billingClient: BillingClient,
    private val sharedPreferencesManager: SharedPreferenceManager
) {
    /**
     * The same flow object the preference manager holds; this class only writes the preference, in
     * refreshPurchases.
     */
    val isSubscribed: StateFlow<Boolean> = sharedPreferencesManager.subscribedFlow

    /** Whether billing said OK to the last connection (its own isReady is no answer with auto reconnection). */
    private var connected = false

    /**
     * A known-good connection skips startConnection. Otherwise the call waits for the first
     * callback. The isActive checks matter because the listener can fire again later, for example
     * on a disconnect after setup, and resuming twice would throw.
     */
    private suspend fun connect(): Boolean = connected || suspendCancellableCoroutine { cont ->
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connected = result.responseCode == BillingClient.BillingResponseCode.OK
                if (cont.isActive) cont.resume(connected)
            }

            override fun onBillingServiceDisconnected() {
                // Clearing the flag makes the next call reconnect instead of trusting a dead
                // client.
                connected = false
                if (cont.isActive) cont.resume(false)
            }
        })
    }

    /** The subscription's details, or null when billing can't give them. */
    suspend fun queryProductDetails(): ProductDetails? {
        // With no connection there are no details, and the answer is null rather than an
        // exception.
        if (!connect()) return null
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT_ID)
                    .setProductType(BillingClient.ProductType.SUBS).build()
            )
        ).build()
        return suspendCancellableCoroutine { cont ->
            billingClient.queryProductDetailsAsync(params) { result, details ->
                cont.resume(details.productDetailsList.firstOrNull()
                    .takeIf { result.responseCode == BillingClient.BillingResponseCode.OK })
            }
        }
    }

    /** Asks billing for the user's subscriptions; where it can't answer, the stored state stands. */
    suspend fun refreshPurchases() {
        if (!connect()) return
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        val (result, purchases) = suspendCancellableCoroutine { cont ->
            billingClient.queryPurchasesAsync(params) { result, purchases -> cont.resume(result to purchases) }
        }
        // An error answer leaves the stored flag as it was, so an offline subscriber keeps access.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        // A pending purchase, or one for another product only, gives false.
        sharedPreferencesManager.isSubscribed = purchases.any {
            PRODUCT_ID in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED
        }
        // Runs after the flag is written; each call returns at once for purchases that need
        // nothing.
        purchases.forEach(::handlePurchase)
    }

    /** Acknowledges a new purchase; Play refunds one left unacknowledged for three days. */
    fun handlePurchase(purchase: Purchase) {
        // Skips pending and already acknowledged purchases, so repeated refreshes send nothing
        // twice.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) return
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // The result is not checked. A purchase left unacknowledged stays so, and the next
        // refreshPurchases passes it here again.
        billingClient.acknowledgePurchase(params) { }
    }

    companion object {
        /**
         * Matched against each purchase's products and used for the details query.
         */
        const val PRODUCT_ID = "com.lansara.namestickers"
    }
}
