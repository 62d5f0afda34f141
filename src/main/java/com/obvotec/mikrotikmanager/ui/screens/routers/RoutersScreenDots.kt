/*
 * Holds a reusable composable lambda that shows Dot with the theme's danger colour at 6 dp.
 */
package com.obvotec.mikrotikmanager.ui.screens.routers

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.obvotec.mikrotikmanager.ui.components.Dot
import com.obvotec.mikrotikmanager.ui.theme.MtColors

internal object RoutersScreenDots {
    val dangerDot: @Composable () -> Unit = { Dot(MtColors.danger, 6.dp) }
}
