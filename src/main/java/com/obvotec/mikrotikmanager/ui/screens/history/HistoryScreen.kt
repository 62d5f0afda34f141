/*
 * Renders the router history page: a tab row in the header picks a HistoryRange, which survives
 * recreation and selects the traffic series and uptime text taken from HistoryMock. The traffic
 * card draws stacked download and upload bars on a Canvas. The uptime card shows a strip of
 * coloured status cells and an outage list. Three stat tiles and an export button follow. The cell
 * strip, outages and stat values are read from HistoryMock without the range, so they stay the
 * same on every tab.
 */
package com.obvotec.mikrotikmanager.ui.screens.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvotec.mikrotikmanager.data.mock.HistoryMock
import com.obvotec.mikrotikmanager.data.mock.HistoryRange
import com.obvotec.mikrotikmanager.data.mock.TrafficSeries
import com.obvotec.mikrotikmanager.data.mock.UptimeCell
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.SpaceBetweenRow
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

/** History screen: traffic, uptime and stats for the selected range. */
@Composable
fun HistoryScreen(nav: Nav) {
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation;
    // Week is the first tab shown.
    var range by rememberSaveable { mutableStateOf(HistoryRange.Week) }
    // Keyed on range, so the series is rebuilt only when the tab changes, not on every
    // recomposition of the page.
    val traffic = remember(range) { HistoryMock.traffic(range) }
    MtPage(
        header = {
            Column {
                BackHeader("History", onBack = { nav.back() }, subtitle = "Office-HQ · stored in the cloud for 13 months")
                // Labels are built from HistoryRange.entries in declaration order, so a tab's
                // index equals the enum's ordinal. That is why selected can be range.ordinal and
                // onSelect can map an index straight back through entries.
                AccentTabs(
                    labels = HistoryRange.entries.map { it.label },
                    selected = range.ordinal,
                    onSelect = { range = HistoryRange.entries[it] },
                    modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 12.dp),
                )
            }
        },
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 20.dp),
        spacing = 12.dp,
    ) {
        TrafficCard(traffic)
        // Unlike traffic, this per-range value is not remembered, so it is read again on each
        // recomposition of the page content.
        UptimeCard(HistoryMock.uptime(range))
        // Each tile gets weight 1f, so the three split the row width equally after the two 10 dp
        // gaps.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile("Avg CPU", HistoryMock.avgCpu, Modifier.weight(1f))
            StatTile("Peak", HistoryMock.peak, Modifier.weight(1f))
            StatTile("Max temp", HistoryMock.maxTemp, Modifier.weight(1f))
        }
        // The clip comes before clickable, so the press ripple stays inside the rounded 12 dp
        // corners.
        Box(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, MtColors.border, RoundedCornerShape(12.dp))
                .clickable { },
            contentAlignment = Alignment.Center,
        ) {
            Text("Export report (PDF / CSV)", color = MtColors.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
        }
    }
}

/**
 * Segmented control with equal-width tabs. Only the tab whose index equals selected gets the
 * accent fill, so a selected value outside the label range highlights nothing. Taps report the
 * index and leave the state change to the caller.
 */
@Composable
private fun AccentTabs(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MtColors.surface)
            .border(1.dp, MtColors.border, RoundedCornerShape(12.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        labels.forEachIndexed { i, label ->
            val active = i == selected
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (active) MtColors.accent else Color.Transparent)
                    .clickable { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (active) MtColors.onAccent else MtColors.textMuted, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
            }
        }
    }
}

@Composable
private fun TrafficCard(traffic: TrafficSeries) {
    // The header row shows the series total at the right, the bars in the middle, the first and
    // last period labels below, and a legend last.
    MtCard(Modifier.fillMaxWidth(), padding = PaddingValues(14.dp), spacing = 10.dp) {
        SpaceBetweenRow {
            Text("Traffic", color = MtColors.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
            Text(traffic.total, color = MtColors.textMuted, fontSize = 12.sp, fontFamily = MtFonts.mono)
        }
        TrafficBars(traffic.rx, traffic.tx)
        SpaceBetweenRow {
            listOf(traffic.from, traffic.to).forEach { Text(it, color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.mono) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            LegendItem("Download", MtColors.accent)
            LegendItem("Upload", MtColors.orange)
        }
    }
}

/**
 * Draws one column per rx entry, with download at the bottom and upload stacked above it. The bar
 * count comes from rx alone, and tx is read at the same indexes, so tx must have at least as many
 * entries as rx.
 */
@Composable
private fun TrafficBars(rx: List<Int>, tx: List<Int>) {
    Canvas(Modifier.fillMaxWidth().height(110.dp)) {
        val n = rx.size
        // An empty series draws nothing. This also avoids dividing by zero in the bar width.
        if (n == 0) return@Canvas
        val gapPx = 4.dp.toPx()
        val totalGap = gapPx * (n - 1)
        // Width is split evenly after the gaps. For example, a 300 px canvas with 7 bars and 4 px
        // gaps loses 24 px to gaps, so each bar is 276 / 7 ≈ 39.4 px.
        val barW = (size.width - totalGap) / n
        val maxY = size.height
        for (i in 0 until n) {
            // Each bar starts one bar width plus one gap after the previous one. The last bar
            // therefore ends exactly at the right edge.
            val x = i * (barW + gapPx)
            // bar heights are given in dp
            val rxH = rx[i].toFloat()
            // Values are absolute dp heights, not scaled to the largest value. A download of 110
            // fills the 110 dp canvas on its own.
            val txH = tx[i].toFloat()
            // rx (accent) from bottom
            val rxTopPx = maxY - rxH.dp.toPx()
            // A download of zero or less draws no segment. rxTopPx then equals the baseline, so
            // any upload segment starts just above the floor.
            if (rxH > 0f) {
                val p = androidx.compose.ui.graphics.Path().apply {
                    // The radii run top-left, top-right, bottom-right, bottom-left. The download
                    // segment is squared on top and rounded by 2 dp at the bottom.
                    addRoundRect(androidx.compose.ui.geometry.RoundRect(
                        x, rxTopPx, x + barW, maxY,
                        androidx.compose.ui.geometry.CornerRadius.Zero,
                        androidx.compose.ui.geometry.CornerRadius.Zero,
                        androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                        androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                    ))
                }
                drawPath(p, MtColors.accent)
            }
            // tx (orange) stacked above rx with a small gap
            if (txH > 0f) {
                // Upload sits 2 dp above the download top, leaving a visible seam. Its top corners
                // are rounded and its bottom corners square, so the pair reads as one rounded
                // column.
                val txBottom = rxTopPx - 2.dp.toPx()
                val p = androidx.compose.ui.graphics.Path().apply {
                    addRoundRect(androidx.compose.ui.geometry.RoundRect(
                        x, txBottom - txH.dp.toPx(), x + barW, txBottom,
                        androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                        androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                        androidx.compose.ui.geometry.CornerRadius.Zero,
                        androidx.compose.ui.geometry.CornerRadius.Zero,
                    ))
                }
                drawPath(p, MtColors.orange)
            }
        }
    }
}

@Composable
private fun LegendItem(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A 10 dp swatch with 2 dp corners, matching the rounding on the chart bars.
        Box(Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(color))
        Text(label, color = MtColors.textMuted, fontSize = 12.sp, fontFamily = MtFonts.body)
    }
}

@Composable
private fun UptimeCard(uptime: String) {
    MtCard(Modifier.fillMaxWidth(), padding = PaddingValues(14.dp), spacing = 10.dp) {
        SpaceBetweenRow {
            Text("Uptime", color = MtColors.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
            // The uptime figure is always shown in the ok colour, whatever its value.
            Text(uptime, color = MtColors.ok, fontSize = 14.sp, fontFamily = MtFonts.mono)
        }
        // Every status cell takes an equal share of the width after the 2 dp gaps, so more cells
        // make each one narrower. The fixed 14 dp height makes the strip a thin bar.
        Row(Modifier.fillMaxWidth().height(14.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            HistoryMock.uptimeCells.forEach { c ->
                val color = when (c) { UptimeCell.Up -> MtColors.ok; UptimeCell.Degraded -> MtColors.orange; UptimeCell.Down -> MtColors.danger }
                Box(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(color))
            }
        }
        Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Outages", color = MtColors.textMuted, fontSize = 12.sp, fontFamily = MtFonts.body)
            // Each outage is shown with its time on the left and its duration in the danger colour
            // on the right. An empty list leaves only the heading.
            HistoryMock.outages.forEach { o ->
                SpaceBetweenRow {
                    Text(o.whenText, color = MtColors.text, fontSize = 12.sp, fontFamily = MtFonts.mono)
                    Text(o.duration, color = MtColors.danger, fontSize = 12.sp, fontFamily = MtFonts.mono)
                }
            }
        }
    }
}

@Composable
private fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the weight from the parent row sizes the tile before
    // the clip, fill, border and inner padding are applied.
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MtColors.surface)
            .border(1.dp, MtColors.border, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.body)
        Text(value, color = MtColors.text, fontSize = 16.sp, fontFamily = MtFonts.mono)
    }
}
