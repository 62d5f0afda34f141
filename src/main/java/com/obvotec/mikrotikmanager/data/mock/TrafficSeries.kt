package com.obvotec.mikrotikmanager.data.mock

import kotlin.math.roundToInt

/**
 * Recomputed on every read. For example, rx 5 gives 1, since 1.4 rounds down.
 */
data class TrafficSeries(
    val rx: List<Int>,
    val from: String,
    val to: String,
    val total: String
) {
    /** Transmit counters, derived from [rx] scaled by 0.28. */
    val tx: List<Int> get() = rx.map { (it * 0.28f).roundToInt() }
}
