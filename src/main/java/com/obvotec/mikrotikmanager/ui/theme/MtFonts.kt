package com.obvotec.mikrotikmanager.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Platform font roles, mapped to the platform's default font families.
 */
object MtFonts {
    /**
     * Separate roles despite the same family, so each can change alone.
     */
    val Body: FontFamily = FontFamily.SansSerif
    val Display: FontFamily = FontFamily.SansSerif
    val Mono: FontFamily = FontFamily.Monospace
}
