/*
 * Draws a filled circle of the given colour, 8dp across unless a size is passed.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Round status dot. */
@Composable
fun Dot(color: Color, size: Dp = 8.dp) {
    // clip(CircleShape) comes before background, so the square box paints as a disc.
    Box(Modifier.size(size).clip(CircleShape).background(color))
}
