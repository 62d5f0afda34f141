/*
 * Builds the traffic card's title row: a fixed semibold label, then the series total in smaller
 * muted mono text.
 */
package com.obvotec.mikrotikmanager.ui.screens.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.data.mock.TrafficSeries
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

@Composable
internal fun RowScope.TrafficCardTitle(series: TrafficSeries) {
    // The interface name is part of the fixed label, so it does not change with the series passed
    // in.
    Text("Traffic · ether1-WAN", color = MtColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
    Text(series.total, color = MtColors.textMuted, fontSize = 12.sp, fontFamily = MtFonts.mono)
}
