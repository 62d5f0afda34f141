package com.obvotec.mikrotikmanager.ui.screens.plans

import androidx.compose.ui.graphics.Color

/** The colour palette a plan card resolves. */
internal data class PlanColors(
    val bg: Color,
    val border: Color,
    val btnBg: Color,
    val btnBorder: Color,
    val btnFg: Color,
)
