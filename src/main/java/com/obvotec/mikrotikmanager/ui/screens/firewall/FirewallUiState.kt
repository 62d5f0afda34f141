/*
 * Gathers the firewall screen's state into one immutable value: the selected tab, the load phase,
 * the filter and NAT rule lists, the DHCP leases and a set of pending lease strings.
 */
package com.obvotec.mikrotikmanager.ui.screens.firewall

import com.obvotec.mikrotikmanager.data.routeros.DhcpLease
import com.obvotec.mikrotikmanager.data.routeros.FirewallRule
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase

/**
 * The defaults describe a fresh screen on the Filter tab in the Loading phase, online and with no
 * data; on the Dhcp tab, rules still returns the filter list.
 */
data class FirewallUiState(
    val routerName: String? = null,
    val online: Boolean = true,
    val tab: FirewallTab = FirewallTab.Filter,
    val phase: ScreenPhase = ScreenPhase.Loading,
    val filter: List<FirewallRule> = emptyList(),
    val nat: List<FirewallRule> = emptyList(),
    val leases: List<DhcpLease> = emptyList(),
    val pendingLeases: Set<String> = emptySet(),
    val actionError: String? = null,
) {
    /** Rules list for the active tab — NAT rules on the Nat tab, filter rules otherwise. */
    val rules: List<FirewallRule> get() = if (tab == FirewallTab.Nat) nat else filter
}
