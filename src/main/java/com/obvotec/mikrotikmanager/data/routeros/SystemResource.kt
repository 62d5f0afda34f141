package com.obvotec.mikrotikmanager.data.routeros

data class SystemResource(
    val cpuLoadPercent: Int,
    val memoryUsedPercent: Int,
    val uptime: String,
    val version: String,
    val board: String,
    /** Temperature in °C, or `null` when not available. */
    val temperatureC: Double?,
)
