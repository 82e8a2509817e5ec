package net.allavan.app.wear.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.wear.compose.material3.ColorScheme

/**
 * Allavan color scheme for Wear Compose Material 3, built from [WearDesignTokens].
 *
 * Roles that are not set here keep the library defaults.
 */
fun allavanWearColorScheme(): ColorScheme = ColorScheme(
    primary = WearDesignTokens.accent,
    primaryContainer = WearDesignTokens.bgElevated,
    onPrimary = WearDesignTokens.onAccent,
    onPrimaryContainer = WearDesignTokens.ink,

    tertiary = WearDesignTokens.inkSoft,

    surfaceContainer = WearDesignTokens.bgElevated,
    surfaceContainerHigh = WearDesignTokens.bgElevated,

    onSurface = WearDesignTokens.ink,
    onSurfaceVariant = WearDesignTokens.inkSoft,

    outline = Color(0x73F2F3F4),

    background = WearDesignTokens.bg,
    onBackground = WearDesignTokens.ink,

    error = WearDesignTokens.destructive,
    onError = WearDesignTokens.ink,
)
