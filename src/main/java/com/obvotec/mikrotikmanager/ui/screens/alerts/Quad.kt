package com.obvotec.mikrotikmanager.ui.screens.alerts

import androidx.compose.ui.graphics.Color

/**
 * Color, background, border and text of the alerts status banner.
 */
internal data class Quad(
    val color: Color,
    val background: Color,
    val border: Color,
    val text: String,
)
