/*
 * Returns fixed history figures for each range: a traffic series, an uptime percentage, a 30-cell
 * uptime strip, an outage list and summary stats. Nothing is computed or stored between calls, so
 * every call for a range yields the same constants.
 */
package com.obvotec.mikrotikmanager.data.mock

object HistoryMock {
    fun traffic(range: HistoryRange): TrafficSeries = when (range) {
        // Day has 24 hourly points, which match the 00:00 to 23:00 labels; Week has 7, Mon to Sun.
        HistoryRange.Day -> TrafficSeries(
            rx = listOf(10, 8, 6, 5, 5, 7, 14, 30, 52, 60, 58, 55, 62, 66, 64, 60, 58, 70, 78, 72, 60, 44, 30, 18),
            from = "00:00", to = "23:00", total = "38.4 GB today")
        HistoryRange.Week -> TrafficSeries(
            rx = listOf(70, 64, 68, 72, 40, 22, 66),
            from = "Mon", to = "Sun", total = "231 GB this week")
        HistoryRange.Month -> TrafficSeries(
            rx = listOf(60, 62, 58, 70, 72, 68, 40, 20, 66, 70, 74, 71, 69, 42, 24, 64, 68, 72, 70, 73, 44, 22, 66, 69, 71, 75, 72, 45, 26, 60),
            from = "Aug 27", to = "Sep 26", total = "0.98 TB this month")
    }

    fun uptime(range: HistoryRange): String = when (range) {
        HistoryRange.Day -> "100%"
        HistoryRange.Week -> "99.8%"
        HistoryRange.Month -> "99.6%"
    }

    /**
     * Thirty cells, all Up except index 11 and 24 (Down) and 18 (Degraded).
     */
    val uptimeCells: List<UptimeCell> = List(30) { i ->
        when (i) {
            11 -> UptimeCell.Down
            18 -> UptimeCell.Degraded
            24 -> UptimeCell.Down
            else -> UptimeCell.Up
        }
    }

    val outages: List<Outage> = listOf(
        Outage("Sep 14 · 03:12", "41 min"),
        Outage("Sep 1 · 18:40", "1 h 12 min"),
    )

    val avgCpu: String = "19%"
    val peak: String = "96M"
    val maxTemp: String = "51 °C"
}
