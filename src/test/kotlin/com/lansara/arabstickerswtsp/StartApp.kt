package com.lansara.arabstickerswtsp

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubApiServer

/**
 * The README's start: the app from MainActivity, under Robolectric, against the stub API server;
 * it prints what MAIN shows. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val api = StubApiServer.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitFor(hasContentDescription(string(R.string.add_to_whatsapp_btn)))
        println("MAIN (stub API at $api):")
        compose.texts().forEach { println("  $it") }
    }
}
