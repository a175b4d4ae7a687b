/*
 * Builds the dependency container lazily and exposes its purchase and ads repositories, each
 * resolved only on first read.
 */
package com.lansara.arabstickerswtsp

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.lansara.arabstickerswtsp.di.AppContainer
import com.lansara.arabstickerswtsp.repo.AdsRepository

class App : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
    override fun onCreate() {
        super.onCreate()
        // Set in onCreate so AdsRepository holds the application info before any activity starts.
        AdsRepository.applicationInfo = applicationInfo
    }


    val purchaseRepository by lazy {
        container.purchaseRepository
    }

    val adsRepository by lazy {
        container.adsRepository
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

}
