/*
 * Supplies constant sample values for the Dashboard screen: device facts and rates as
 * display-ready strings, two sparkline series, and per-interface statistics.
 */
package com.obvotec.mikrotikmanager.data.mock

/**
 * Mock data for the Dashboard screen.
 */
object DashboardMock {
    const val board = "RB4011iGS+"
    const val routerOs = "7.16 stable"
    const val uptime = "12d 04:18:22"
    /**
     * cpu and memory are bare integers, while the other values are preformatted text.
     */
    const val cpu = 23
    const val memory = 61
    const val temperature = "44 °C"
    const val trafficIface = "ether1-WAN"
    const val rxRate = "48.2 Mbps"
    const val txRate = "9.6 Mbps"

    /** Sparkline points (x spaced 20 apart, from 0 to 320). */
    val rxPoints: List<Pair<Float, Float>> = listOf(
        0f to 50f, 20f to 44f, 40f to 48f, 60f to 30f, 80f to 36f,
        100f to 22f, 120f to 28f, 140f to 18f, 160f to 26f, 180f to 20f,
        200f to 32f, 220f to 24f, 240f to 14f, 260f to 22f, 280f to 18f,
        300f to 26f, 320f to 20f
    )
    /**
     * Uses the same 17 x positions as rxPoints, 0 to 320 in steps of 20, so the two lines match
     * point for point.
     */
    val txPoints: List<Pair<Float, Float>> = listOf(
        0f to 62f, 20f to 60f, 40f to 58f, 60f to 61f, 80f to 55f,
        100f to 57f, 120f to 52f, 140f to 56f, 160f to 50f, 180f to 54f,
        200f to 51f, 220f to 55f, 240f to 49f, 260f to 53f, 280f to 50f,
        300f to 52f, 320f to 48f
    )

    /**
     * The rates here are shortened strings; the first entry repeats trafficIface and its rates
     * without the unit.
     */
    val ifaces = listOf(
        IfaceStat("ether1-WAN", "48.2M", "9.6M", up = true),
        IfaceStat("bridge-LAN", "8.1M", "44.7M", up = true),
        IfaceStat("wlan1", "2.3M", "6.0M", up = true),
        IfaceStat("ether5", "0", "0", up = false),
    )
}
