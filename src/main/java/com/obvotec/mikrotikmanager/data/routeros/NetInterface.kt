/*
 * Immutable snapshot of one network interface's identity, type, running state and disabled flag.
 */
package com.obvotec.mikrotikmanager.data.routeros

data class NetInterface(
    val id: String,
    val name: String,
    val type: String,
    val running: Boolean,
    val disabled: Boolean
)
