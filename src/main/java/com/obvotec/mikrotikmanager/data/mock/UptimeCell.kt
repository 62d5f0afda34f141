package com.obvotec.mikrotikmanager.data.mock

/** Uptime status of a single cell. */
enum class UptimeCell { Up, Degraded, Down }
