/*
 * Lays out one outage as two texts inside the caller's Row, so it can only be called within a
 * RowScope: when it happened in the secondary colour, then its duration in the danger colour and
 * mono font.
 */
package com.obvotec.mikrotikmanager.ui.screens.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.data.mock.Outage
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

@Composable
internal fun RowScope.OutageRow(outage: Outage) {
    Text(outage.whenText, color = MtColors.textSecondary, fontSize = 12.sp, fontFamily = MtFonts.body)
    Text(outage.duration, color = MtColors.danger, fontSize = 12.sp, fontFamily = MtFonts.mono)
}
