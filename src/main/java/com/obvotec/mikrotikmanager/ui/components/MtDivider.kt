/*
 * Draws a 1dp rule across its parent's full width in the divider colour.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvotec.mikrotikmanager.ui.theme.MtColors

/** Full-width 1dp line between rows. */
@Composable
fun MtDivider() {
    // A fixed-height Box with a background is enough for the rule; it holds no content.
    Box(Modifier.fillMaxWidth().height(1.dp).background(MtColors.divider))
}
