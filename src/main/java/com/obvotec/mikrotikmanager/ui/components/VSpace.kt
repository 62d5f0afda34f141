/*
 * Inserts an empty gap of the given height into a column; it has no width and draws nothing.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Fixed vertical gap. */
@Composable
fun VSpace(height: Dp) {
    Spacer(Modifier.height(height))
}
