/*
 * Keeps two user flags in a private preferences file named "stickers". The subscription flag is
 * mirrored in a StateFlow seeded at construction, so readers see each change without re-reading
 * preferences, while the name-alert flag is read from preferences on every access. Instances come
 * only from with().
 */
package com.lansara.arabstickerswtsp.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SharedPreferenceManager private constructor(private val preferences: SharedPreferences) {

    private val subscribed = MutableStateFlow(preferences.getBoolean(KEY_SUBSCRIBED, false))

    /** Follows isSubscribed, so premium status reaches the screens as soon as it changes. */
    val subscribedFlow: StateFlow<Boolean> = subscribed

    var isSubscribed: Boolean
        get() = subscribed.value
        set(value) {
            preferences.edit().putBoolean(KEY_SUBSCRIBED, value).apply()
            subscribed.value = value
        }

    var alertOnNameChanged: Boolean
        get() = preferences.getBoolean(KEY_NAME_ALERT, true)
        set(value) = preferences.edit().putBoolean(KEY_NAME_ALERT, value).apply()

    companion object {
        private const val KEY_SUBSCRIBED = "isSubscribed"
        private const val KEY_NAME_ALERT = "alertOnNameChanged"

        fun with(application: Application) = SharedPreferenceManager(
            application.getSharedPreferences("stickers", Context.MODE_PRIVATE)
        )
    }
}
