package com.obvotec.mikrotikmanager.ui.screens.alerts

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so no other file can construct it.
 */
private data class Quad(
    val a: Color,
    val b: Color,
    val c: Color,
    val d: String,
)
