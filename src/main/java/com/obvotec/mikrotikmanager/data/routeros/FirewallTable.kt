package com.obvotec.mikrotikmanager.data.routeros

/** The two firewall tables the app toggles rules in. */
enum class FirewallTable(val path: String) {
    /**
     * Paths are RouterOS menu paths without a leading slash.
     */
    Filter("ip/firewall/filter"),
    Nat("ip/firewall/nat"),
}
