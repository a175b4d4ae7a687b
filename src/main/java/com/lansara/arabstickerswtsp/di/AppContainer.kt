/*
 * Builds the app's shared dependencies once per Application and exposes them as properties: the
 * Play Billing client and its purchase listener, preferences, a logging OkHttp client feeding
 * Retrofit, the API service and the repositories built on them. Lazy members are created on first
 * read, so repositories can refer to one another in any declaration order. The listener, billing
 * client, interceptor, HTTP client and Retrofit are built eagerly, top to bottom, during
 * construction.
 */
package com.lansara.arabstickerswtsp.di

import android.app.Application
import android.content.Intent

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.lansara.arabstickerswtsp.MainActivity
import com.lansara.arabstickerswtsp.api.ApiService
import com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.repo.RandomRepository
import com.lansara.arabstickerswtsp.firebase.FirebaseAnalyticsHelper
import com.lansara.arabstickerswtsp.repo.AdsRepository
import com.lansara.arabstickerswtsp.repo.EditorRepository
import com.lansara.arabstickerswtsp.repo.PurchaseRepository
import com.lansara.arabstickerswtsp.repo.SliderRepository
import com.lansara.arabstickerswtsp.repo.StickerRepository
import com.lansara.arabstickerswtsp.utils.Constants
import com.lansara.arabstickerswtsp.utils.FileProvider
import com.lansara.arabstickerswtsp.utils.SharedPreferenceManager

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AppContainer(val application: Application) {
    /**
     * Ignores callbacks without a purchase list, so no relaunch happens then; otherwise it
     * relaunches the main activity whatever the response code.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase>? ->
            if (purchases == null) return@PurchasesUpdatedListener

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (purchase in purchases) {
                    // Only the first product of each purchase is compared, so a purchase is
                    // handled only when that product id matches.
                    if(purchase.products[0] == "com.lansara.namestickers"){
                        purchaseRepository.handlePurchase(purchase)
                        // The subscription flag is set only for completed purchases; pending ones
                        // still go to the repository but leave the flag unchanged.
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            sharedPreferencesManager.isSubscribed = true
                        }
                    }
                }
            }
            val intent = Intent(application, MainActivity::class.java)
            // Starting an activity from the application context requires the new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application.startActivity(intent)
        }


    /**
     * Built eagerly with the listener declared above. Pending purchases are allowed for one-time
     * products and prepaid plans, and the service reconnects automatically.
     */
    val billingClient = BillingClient.newBuilder(application)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build()
        )
        .enableAutoServiceReconnection()
        .build()


    val sharedPreferencesManager: SharedPreferenceManager by lazy {
        SharedPreferenceManager.with(application)
    }

    val purchaseRepository: PurchaseRepository by lazy {
        PurchaseRepository(billingClient,sharedPreferencesManager)
    }
    val randomRepository: RandomRepository by lazy {
        RandomRepository(fileProvider,api)

    }

    val retrofit: Retrofit
    private val interceptor: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {

        // Logs the full request and response bodies of every call.
        level = HttpLoggingInterceptor.Level.BODY

    }

    val okHttpClient: OkHttpClient = OkHttpClient.Builder().addInterceptor(interceptor).build()
    /**
     * Must stay after okHttpClient: property initializers and init blocks run top to bottom, so an
     * earlier init block would see it unset.
     */
    init {
        retrofit = Retrofit.Builder().baseUrl(Constants.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
    }
    val api: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }

    val adsRepository: AdsRepository by lazy {
        AdsRepository()
    }

    val fileProvider: FileProvider by lazy {
        FileProvider(application)
    }

    val sliderRepository: SliderRepository by lazy {
        SliderRepository(fileProvider)
    }
    val stickersRepository: StickerRepository by lazy {
        StickerRepository(api,fileProvider,sharedPreferencesManager)
    }

    val editorRepository: EditorRepository by lazy {
        EditorRepository(fileProvider)
    }
    val firebaseAnalyticsHelper: FirebaseAnalyticsHelper by lazy {
        FirebaseAnalyticsHelper(application)
    }

}
