package com.obvotec.mikrotikmanager.ui.screens.firewall

import com.obvotec.mikrotikmanager.data.routeros.FirewallTable

/**
 * The screen's tabs: Filter / NAT map onto the two firewall tables, while
 * DHCP leases aren't firewall rules at all — [table] is null.
 */
enum class FirewallTab(
    val table: FirewallTable?,
) {
    Filter(FirewallTable.Filter),
    Nat(FirewallTable.Nat),
    /**
     * Anything reading table must handle null here, since this tab shows leases rather than rules.
     */
    Dhcp(null),
}
