/*
 * Maps the OneUI palette onto a Material 3 light color scheme, applies it through MaterialTheme,
 * and resolves each file category to its accent color.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.bribefen.oneuifm.FileCategory

/**
 * Roles not set here keep the lightColorScheme defaults.
 */
private val OneUILightColors: ColorScheme = lightColorScheme(
    primary = OneUI.Blue,
    onPrimary = Color.White,
    primaryContainer = OneUI.BlueLight,
    onPrimaryContainer = OneUI.Blue,
    background = OneUI.Background,
    onBackground = OneUI.TextPrimary,
    surface = OneUI.Surface,
    onSurface = OneUI.TextPrimary,
    surfaceVariant = OneUI.SurfaceAlt,
    onSurfaceVariant = OneUI.TextSecondary,
    error = OneUI.Image,
    outline = OneUI.Divider
)

@Composable
fun OneUITheme(content: @Composable () -> Unit) {
    // Only colors are overridden, and this light scheme is applied regardless of the system dark
    // mode.
    MaterialTheme(
        colorScheme = OneUILightColors,
        content = content
    )
}

/**
 * The exhaustive when has no else, so a new FileCategory entry fails to compile until it is given
 * a color here.
 */
fun categoryColor(category: FileCategory): Color = when (category) {
    FileCategory.IMAGE -> OneUI.Image
    FileCategory.VIDEO -> OneUI.Video
    FileCategory.AUDIO -> OneUI.Audio
    FileCategory.DOCUMENT -> OneUI.Document
    FileCategory.APK -> OneUI.Apk
    FileCategory.ARCHIVE -> OneUI.Archive
    FileCategory.OTHER -> OneUI.Other
}
