/*
 * One DHCP lease row: host, address, hardware address and a static flag.
 */
package com.obvotec.mikrotikmanager.data.mock

data class DhcpLease(val host: String, val ip: String, val mac: String, val isStatic: Boolean)
