package com.obvotec.mikrotikmanager.ui.screens.alerts

import androidx.compose.ui.graphics.Color

/**
 * Color, background, border and text of the alerts status banner.
 */
internal data class Quad(
    val a: Color,
    val b: Color,
    val c: Color,
    val d: String,
)
