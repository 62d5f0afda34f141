package com.obvotec.mikrotikmanager.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Platform font roles, mapped to the platform's default font families.
 */
object MtFonts {
    /**
     * Separate roles despite the same family, so each can change alone.
     */
    val body: FontFamily = FontFamily.SansSerif
    val display: FontFamily = FontFamily.SansSerif
    val mono: FontFamily = FontFamily.Monospace
}
