/*
 * Holds the app's fixed palette as Compose colors in one object. The Material light scheme and the
 * per-category color lookup in the theme file both read from it.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.ui.graphics.Color

object OneUI {
    // ---- Primary Color ----
    val Blue = Color(0xFF0F6FFF)
    val BlueLight = Color(0xFFE8F1FF)

    // ---- Neutrals ----
    val Background = Color(0xFFFFFFFF)
    val Surface = Color(0xFFF2F3F5)
    val SurfaceAlt = Color(0xFFF7F8FA)    // Muted background
    val Divider = Color(0xFFE6E8EB)
    val TextPrimary = Color(0xFF1A1C1E)
    val TextSecondary = Color(0xFF767B80)
    val TextTertiary = Color(0xFFA3A8AD)  // Tertiary text on white

    // ---- Category Semantic Colors ----
    val Image = Color(0xFFE5484D)
    val Video = Color(0xFF8B5CF6)
    val Audio = Color(0xFFEC9A2D)
    val Document = Color(0xFF2F80ED)
    val Apk = Color(0xFF27AE60)
    val Archive = Color(0xFF9B6B43)
    val Other = Color(0xFF8A9099)
}
