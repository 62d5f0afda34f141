package com.obvotec.mikrotikmanager.ui.theme

import androidx.compose.ui.graphics.Color

/** App color palette for the dark theme. */
object MtColors {
    /**
     * All values are ARGB with alpha 0xFF, so every color is fully opaque; the Tint colors are
     * solid dark fills, not translucent overlays.
     */
    val Bg = Color(0xFF0F1419)
    val BgDeep = Color(0xFF0A0E12)
    val Nav = Color(0xFF121820)
    val Surface = Color(0xFF161C23)
    val SurfaceRaised = Color(0xFF1D252E)
    val Border = Color(0xFF26313C)
    val Divider = Color(0xFF1F2830)

    val Text = Color(0xFFE6EDF3)
    val TextSecondary = Color(0xFFC9D3DC)
    val TextMuted = Color(0xFF8B98A5)

    val Accent = Color(0xFF3FB6A8)
    val AccentLight = Color(0xFF8FDCD1)
    val Link = Color(0xFF5CC8BA)
    /**
     * Mapped to onPrimary in the theme, so it must stay readable on Accent.
     */
    val OnAccent = Color(0xFF0B1F1C)
    val AccentTint = Color(0xFF13231F)
    val AccentBorder = Color(0xFF1F4A42)

    val Ok = Color(0xFF3FB950)
    val Warn = Color(0xFFD29922)
    val Orange = Color(0xFFE0913A)
    val Gold = Color(0xFFE0B25C)
    val Danger = Color(0xFFF06A60)
    val DangerTint = Color(0xFF2A1516)
    val DangerBorder = Color(0xFF5A2E2B)
    val Blue = Color(0xFF5B9BF0)
    val BlueLight = Color(0xFF8FB8F0)
    val BlueTint = Color(0xFF1A2333)
    val Purple = Color(0xFFC89CF0)
    val PurpleTint = Color(0xFF241A2E)
}
