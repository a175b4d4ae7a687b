/*
 * Hosts the Compose UI inside StickersTheme. It registers one launcher for WhatsApp's add-pack
 * result and hands it to every composable below it through LocalWhatsappActivityStarter. When
 * WhatsApp answers without a validation error, the main view model re-checks the white-list.
 */
package com.lansara.arabstickerswtsp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import com.lansara.arabstickerswtsp.ui.StickerApp
import com.lansara.arabstickerswtsp.ui.theme.StickersTheme
import com.lansara.arabstickerswtsp.viewmodels.MainViewModel

/** Starts WhatsApp's add-pack activity; MainActivity provides it. */
val LocalWhatsappActivityStarter = staticCompositionLocalOf<ActivityResultLauncher<Intent>> {
    // Reading it outside MainActivity's provider fails at once, so a screen can never launch
    // through a missing starter.
    error("LocalWhatsappActivityStarter is provided by MainActivity")
}

class MainActivity : ComponentActivity() {
    /**
     * The factory builds it once and keeps it across configuration changes, so the launcher
     * callback always reaches the same view model.
     */
    private val mainViewModel: MainViewModel by viewModels { MainViewModel.factory }

    /** WhatsApp answers the add-pack intent; a pack it took is then shown as added. */
    private val whatsappLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val error = result.data?.getStringExtra("validation_error")
        // Only a cancel that also carries validation_error counts as a refusal. An OK result, or a
        // cancel with no error, still triggers the white-list check.
        if (result.resultCode == RESULT_CANCELED && error != null) {
            Log.e("MainActivity", "WhatsApp refused the pack: $error")
        } else {
            mainViewModel.launchWhiteListCheck()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            StickersTheme {
                // Providing the launcher here keeps one registration shared by every screen,
                // however often they recompose.
                CompositionLocalProvider(LocalWhatsappActivityStarter provides whatsappLauncher) {
                    StickerApp()
                }
            }
        }
    }
}
