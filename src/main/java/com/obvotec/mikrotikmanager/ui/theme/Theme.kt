/*
 * Maps the MtColors palette onto one fixed Material 3 dark color scheme and applies it to the
 * content, so Material components use the app colors while typography and shapes keep Material
 * defaults.
 */
package com.obvotec.mikrotikmanager.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Slots not named here keep darkColorScheme's default colors.
 */
private val scheme = darkColorScheme(
    primary = MtColors.accent,
    onPrimary = MtColors.onAccent,
    secondary = MtColors.orange,
    background = MtColors.bg,
    onBackground = MtColors.text,
    surface = MtColors.surface,
    onSurface = MtColors.text,
    surfaceVariant = MtColors.surfaceRaised,
    onSurfaceVariant = MtColors.textMuted,
    error = MtColors.danger,
    outline = MtColors.border,
)

/** Dark app theme. */
@Composable
fun MikroTikTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
