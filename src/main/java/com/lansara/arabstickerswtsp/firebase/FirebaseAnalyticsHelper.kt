/*
 * Sends named analytics events, with optional parameters, to Firebase Analytics for the given
 * application.
 */
package com.lansara.arabstickerswtsp.firebase

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsHelper(application: Application) {
    private val analytics = FirebaseAnalytics.getInstance(application)

    fun logEvent(name: String, params: Bundle? = null) = analytics.logEvent(name, params)
}
