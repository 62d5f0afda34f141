/*
 * Holds one firewall rule row as plain values for mock screens.
 */
package com.obvotec.mikrotikmanager.data.mock

data class FwRule(val n: Int, val chain: String, val action: String, val match: String, val comment: String, val enabled: Boolean)
