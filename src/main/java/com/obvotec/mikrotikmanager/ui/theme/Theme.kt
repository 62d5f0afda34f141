package com.obvotec.mikrotikmanager.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here fall back to the Material dark defaults. Built once at file level, so every
 * MikroTikTheme call shares it.
 */
private val scheme = darkColorScheme(
    primary = MtColors.Accent,
    onPrimary = MtColors.OnAccent,
    secondary = MtColors.Orange,
    background = MtColors.Bg,
    onBackground = MtColors.Text,
    surface = MtColors.Surface,
    onSurface = MtColors.Text,
    surfaceVariant = MtColors.SurfaceRaised,
    onSurfaceVariant = MtColors.TextMuted,
    error = MtColors.Danger,
    outline = MtColors.Border,
)

/** Dark app theme. */
@Composable
fun MikroTikTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
