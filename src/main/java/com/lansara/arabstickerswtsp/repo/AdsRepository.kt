/*
 * Wraps the three ad loaders in suspending calls. Each call picks the unit id for this build,
 * starts the load and resumes once, with the ad or with null on failure. Callers therefore see no
 * error type, only a present or absent ad. The test or real unit choice comes from isTest, which
 * reads applicationInfo. That field must be assigned before any load, or the read throws.
 */
package com.lansara.arabstickerswtsp.repo

import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.lansara.arabstickerswtsp.R
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Loads the full-screen ads; each load gives the ad, or null when none could be loaded. */
class AdsRepository {

    /**
     * Both arguments are string resource ids, and only the chosen one is read.
     */
    private fun unitId(context: Context, test: Int, real: Int) = context.getString(if (isTest()) test else real)

    suspend fun loadInterstitial(context: Context): InterstitialAd? = suspendCancellableCoroutine { cont ->
        InterstitialAd.load(context, unitId(context, R.string.interstitial_test, R.string.interstitial),
            AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                // The ad is handed to the caller unshown; showing it is the caller's job.
                override fun onAdLoaded(ad: InterstitialAd) = cont.resume(ad)
                // The error detail is dropped and the caller only sees null.
                override fun onAdFailedToLoad(error: LoadAdError) = cont.resume(null)
            })
    }

    /**
     * Same pattern as loadInterstitial, using the rewarded units.
     */
    suspend fun loadRewarded(context: Context): RewardedAd? = suspendCancellableCoroutine { cont ->
        RewardedAd.load(context, unitId(context, R.string.rewarded_test, R.string.rewarded),
            AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) = cont.resume(ad)
                override fun onAdFailedToLoad(error: LoadAdError) = cont.resume(null)
            })
    }

    /**
     * Same pattern, using the app-open units.
     */
    suspend fun loadAppOpen(context: Context): AppOpenAd? = suspendCancellableCoroutine { cont ->
        AppOpenAd.load(context, unitId(context, R.string.app_open_test, R.string.app_open),
            AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) = cont.resume(ad)
                override fun onAdFailedToLoad(error: LoadAdError) = cont.resume(null)
            })
    }

    /**
     * lateinit, so calling isTest before App.onCreate assigns it throws
     * UninitializedPropertyAccessException. The infix and binds tighter than !=, so the flag test
     * reads as intended.
     */
    companion object {
        /** Set by App.onCreate. */
        lateinit var applicationInfo: ApplicationInfo

        /** Test ad units for a debuggable build, the real ones otherwise. */
        fun isTest() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }
}
