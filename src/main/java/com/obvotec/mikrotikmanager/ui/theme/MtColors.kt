package com.obvotec.mikrotikmanager.ui.theme

import androidx.compose.ui.graphics.Color

/** App color palette for the dark theme. */
object MtColors {
    /**
     * All values are ARGB with alpha 0xFF, so every color is fully opaque; the tint colors are
     * solid dark fills, not translucent overlays.
     */
    val bg = Color(0xFF0F1419)
    val bgDeep = Color(0xFF0A0E12)
    val nav = Color(0xFF121820)
    val surface = Color(0xFF161C23)
    val surfaceRaised = Color(0xFF1D252E)
    val border = Color(0xFF26313C)
    val divider = Color(0xFF1F2830)

    val text = Color(0xFFE6EDF3)
    val textSecondary = Color(0xFFC9D3DC)
    val textMuted = Color(0xFF8B98A5)
    /** Dimmer than textMuted, for secondary detail lines. */
    val textFade = Color(0xFF6B7785)

    val accent = Color(0xFF3FB6A8)
    val accentLight = Color(0xFF8FDCD1)
    val link = Color(0xFF5CC8BA)
    /**
     * Mapped to onPrimary in the theme, so it must stay readable on accent.
     */
    val onAccent = Color(0xFF0B1F1C)
    val accentTint = Color(0xFF13231F)
    val accentBorder = Color(0xFF1F4A42)

    val ok = Color(0xFF3FB950)
    val warn = Color(0xFFD29922)
    val orange = Color(0xFFE0913A)
    val gold = Color(0xFFE0B25C)
    val danger = Color(0xFFF06A60)
    val dangerTint = Color(0xFF2A1516)
    val dangerBorder = Color(0xFF5A2E2B)
    val blue = Color(0xFF5B9BF0)
    val blueLight = Color(0xFF8FB8F0)
    val blueTint = Color(0xFF1A2333)
    val purple = Color(0xFFC89CF0)
    val purpleTint = Color(0xFF241A2E)
}
