/*
 * Places a traffic series' start and end labels side by side in the caller's Row, both as small
 * muted mono text. No modifier is set here, so the Row's own arrangement decides the spacing
 * between them.
 */
package com.obvotec.mikrotikmanager.ui.screens.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.data.mock.TrafficSeries
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

@Composable
internal fun RowScope.TrafficCardRange(series: TrafficSeries) {
    Text(series.from, color = MtColors.textMuted, fontSize = 10.sp, fontFamily = MtFonts.mono)
    Text(series.to, color = MtColors.textMuted, fontSize = 10.sp, fontFamily = MtFonts.mono)
}
