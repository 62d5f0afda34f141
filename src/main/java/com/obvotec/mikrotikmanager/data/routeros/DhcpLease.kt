package com.obvotec.mikrotikmanager.data.routeros

/**
 * One DHCP server lease. [id] is the lease's `.id`.
 */
data class DhcpLease(
    val id: String,
    val address: String,
    val macAddress: String,
    val hostName: String?,
    val dynamic: Boolean,
    val status: String?,
)
