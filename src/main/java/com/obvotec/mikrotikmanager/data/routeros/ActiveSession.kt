package com.obvotec.mikrotikmanager.data.routeros

/**
 * Snapshot of one live session as read from the router.
 */
data class ActiveSession(
    val id: String,
    val kind: SessionKind,
    val user: String,
    val address: String,
    val macOrCallerId: String,
    val uptime: String,
    val service: String?,
    val bytesIn: Long?,
    val bytesOut: Long?,
)
