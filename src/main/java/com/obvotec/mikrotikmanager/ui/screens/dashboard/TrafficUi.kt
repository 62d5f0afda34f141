/*
 * Carries one interface's rate text and the point pairs for each direction.
 */
package com.obvotec.mikrotikmanager.ui.screens.dashboard

data class TrafficUi(
    val iface: String,
    val rxRate: String,
    val txRate: String,
    val rxPoints: List<Pair<Float, Float>>,
    val txPoints: List<Pair<Float, Float>>,
)
