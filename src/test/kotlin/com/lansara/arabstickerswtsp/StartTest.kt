/*
 * Checks MainActivity's start under Robolectric. With the server up, the app ends on MAIN showing
 * the listed packs; with the server stopped, it shows no_internet until retry succeeds. An empty
 * compose rule is used and each test launches the activity itself with ActivityScenario, so the
 * server can be stopped before launch.
 */
package com.lansara.arabstickerswtsp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubApiServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    init {
        StubApiServer.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun splashEndsOnMainWithTheStubPacksAndSplashPopped() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Happy Faces")
            listOf("Desert Days", "Moving Moods", "Calligraphy").forEach {
                assertTrue(it, compose.exists(hasText(it, substring = true)))
            }
            // MAIN shows no back button but does show the more menu, so the splash is no longer
            // beneath it.
            assertFalse(compose.hasDescription(R.string.content_back))
            assertTrue(compose.hasDescription(R.string.content_more))
        }
    }

    @Test
    fun offlineShowsNoInternetAndRetryReachesMainOnceTheServerIsUp() {
        StubApiServer.stop()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForText(string(R.string.no_internet))
                StubApiServer.start()
                compose.onNodeWithText(string(R.string.retry)).performClick()
                compose.waitForText("Happy Faces")
                assertFalse(compose.exists(hasText(string(R.string.no_internet))))
            }
        } finally {
            // Restarts the server whatever happened, so later tests find it running.
            StubApiServer.start()
        }
    }
}
