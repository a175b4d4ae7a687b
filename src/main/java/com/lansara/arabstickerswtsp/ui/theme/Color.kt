/*
 * Top-level Material color slots for a light and a dark scheme, plus a few extra app colors, all
 * written as ARGB hex (alpha byte first). Many slots point at another slot rather than holding a
 * new value, so changing a base color also changes every slot that points at it.
 */
package com.lansara.arabstickerswtsp.ui.theme

import androidx.compose.ui.graphics.Color

val md_theme_dark_primary = Color(0xFFBBC3FF)

val md_theme_light_primary = Color(0xFF4755B6)

val md_theme_light_onPrimary = Color(0xFFFFFFFF)
/**
 * Container and primary are the same indigo, with white content on both.
 */
val md_theme_light_primaryContainer = md_theme_light_primary
val md_theme_light_onPrimaryContainer = md_theme_light_onPrimary
val md_theme_light_secondary = Color(0xFF4758AB)
val md_theme_light_onSecondary = Color(0xFFFFFFFF)
val md_theme_light_secondaryContainer = Color(0xFFDEE1FF)
val md_theme_light_onSecondaryContainer = Color(0xFF001258)
val md_theme_light_tertiary = md_theme_light_primary
val md_theme_light_onTertiary = Color(0xFFFFFFFF)
val md_theme_light_tertiaryContainer = Color(0xFFDFE0FF)
val md_theme_light_onTertiaryContainer = Color(0xFF000D5F)
val md_theme_light_error = Color(0xFFBA1A1A)
val md_theme_light_errorContainer = Color(0xFFFFDAD6)
val md_theme_light_onError = Color(0xFFFFFFFF)
val md_theme_light_onErrorContainer = Color(0xFF410002)


val md_theme_light_background = Color(0xFFFFFBFF)
val md_theme_light_onBackground = Color(0xFF1B1B1F)
/**
 * Light surfaces reuse primary, so the light scheme's surfaces are indigo with white onSurface
 * text rather than a pale neutral.
 */
val md_theme_light_surface = md_theme_light_primary

val md_theme_light_onSurface = md_theme_light_onPrimary
val md_theme_light_surfaceVariant = Color(0xFFE3E1EC)
val md_theme_light_onSurfaceVariant = Color(0xFF46464F)
val md_theme_light_outline = Color(0xFF767680)
/**
 * The inverse pair swaps the surface pair: dark text on a white inverse surface.
 */
val md_theme_light_inverseOnSurface = Color(0xFF1B1B1F)
val md_theme_light_inverseSurface = Color(0xFFFFFFFF)
val md_theme_light_inversePrimary = md_theme_dark_primary
val md_theme_light_shadow = Color(0xFF000000)
val md_theme_light_surfaceTint = md_theme_light_primary
val md_theme_light_outlineVariant = Color(0xFFC7C5D0)
val md_theme_light_scrim = Color(0xFF000000)

val md_theme_dark_onPrimary = Color(0xFF112286)
val md_theme_dark_primaryContainer = Color(0xFF2D3C9C)
/**
 * Reuses light tertiaryContainer's value (0xFFDFE0FF) as pale text on the dark indigo container.
 */
val md_theme_dark_onPrimaryContainer = md_theme_light_tertiaryContainer
val md_theme_dark_secondary = Color(0xFFB9C3FF)
val md_theme_dark_onSecondary = Color(0xFF12277B)
val md_theme_dark_secondaryContainer = Color(0xFF2E3F92)

val md_theme_dark_onSecondaryContainer = md_theme_light_secondaryContainer
val md_theme_dark_tertiary = md_theme_dark_primary
val md_theme_dark_onTertiary = md_theme_dark_onPrimary
val md_theme_dark_tertiaryContainer = md_theme_dark_primaryContainer
val md_theme_dark_onTertiaryContainer = md_theme_dark_onPrimaryContainer
val md_theme_dark_error = Color(0xFFFFB4AB)
val md_theme_dark_errorContainer = Color(0xFF93000A)
val md_theme_dark_onError = Color(0xFF690005)
val md_theme_dark_onErrorContainer = md_theme_light_errorContainer
val md_theme_dark_background = Color(0xFF1B1B1F)
val md_theme_dark_onBackground = Color(0xFFE4E1E6)
val md_theme_dark_surface = Color(0xFF1B1B1F)
val md_theme_dark_onSurface = md_theme_dark_onBackground
val md_theme_dark_surfaceVariant = Color(0xFF46464F)
val md_theme_dark_onSurfaceVariant = Color(0xFFC7C5D0)
val md_theme_dark_outline = Color(0xFF90909A)
/**
 * The dark inverse pair reuses the dark surfaceVariant pair.
 */
val md_theme_dark_inverseOnSurface = md_theme_dark_onSurfaceVariant
val md_theme_dark_inverseSurface = md_theme_dark_surfaceVariant
val md_theme_dark_inversePrimary = md_theme_light_primary
val md_theme_dark_shadow = md_theme_light_shadow
val md_theme_dark_surfaceTint = md_theme_dark_primary
val md_theme_dark_outlineVariant = md_theme_dark_surfaceVariant
val md_theme_dark_scrim = md_theme_light_shadow

val seed = Color(0xFF303F9F)

val whatsapp_green = Color(0xff25D366)
val on_whatsapp_green = Color(0xffffffff)
/**
 * Alpha 0x55 is 85/255, about 33% opaque black.
 */
val semi_transparent_popup = Color(0x55000000)
