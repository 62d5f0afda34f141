/*
 * Immutable per-interface receive and transmit rates, both measured in bits per second.
 */
package com.obvotec.mikrotikmanager.data.routeros

data class InterfaceTraffic(
    val name: String,
    val rxBitsPerSecond: Long,
    val txBitsPerSecond: Long
)
