/*
 * Supplies the app's Material 3 theme. StickersTheme always applies the dark colour scheme,
 * whatever the system setting, built from the md_theme_dark_* colours. Spacing is read as
 * MaterialTheme.dimens, an extension that returns the single Dimens object, so spacing never
 * changes with the theme.
 */
package com.lansara.arabstickerswtsp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Each colour role maps to the md_theme_dark_* value of the same name.
 */
private val DarkColors = darkColorScheme(
    primary = md_theme_dark_primary, onPrimary = md_theme_dark_onPrimary,
    primaryContainer = md_theme_dark_primaryContainer, onPrimaryContainer = md_theme_dark_onPrimaryContainer,
    secondary = md_theme_dark_secondary, onSecondary = md_theme_dark_onSecondary,
    secondaryContainer = md_theme_dark_secondaryContainer, onSecondaryContainer = md_theme_dark_onSecondaryContainer,
    tertiary = md_theme_dark_tertiary, onTertiary = md_theme_dark_onTertiary,
    tertiaryContainer = md_theme_dark_tertiaryContainer, onTertiaryContainer = md_theme_dark_onTertiaryContainer,
    error = md_theme_dark_error, errorContainer = md_theme_dark_errorContainer,
    onError = md_theme_dark_onError, onErrorContainer = md_theme_dark_onErrorContainer,
    background = md_theme_dark_background, onBackground = md_theme_dark_onBackground,
    surface = md_theme_dark_surface, onSurface = md_theme_dark_onSurface,
    surfaceVariant = md_theme_dark_surfaceVariant, onSurfaceVariant = md_theme_dark_onSurfaceVariant,
    outline = md_theme_dark_outline, inverseOnSurface = md_theme_dark_inverseOnSurface,
    inverseSurface = md_theme_dark_inverseSurface, inversePrimary = md_theme_dark_inversePrimary,
    surfaceTint = md_theme_dark_surfaceTint, outlineVariant = md_theme_dark_outlineVariant,
    scrim = md_theme_dark_scrim,
)

/** Spacing values of the app, read as MaterialTheme.dimens. */
object Dimens {
    // Eight density-independent pixels, the app's base spacing step.
    val spacing_8 = 8.dp
}

/**
 * Always returns the same object, whatever theme is active.
 */
val MaterialTheme.dimens: Dimens get() = Dimens

@Composable
fun StickersTheme(content: @Composable () -> Unit) {
    // Only colours are set; typography and shapes fall back to Material defaults.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
