package com.obvotec.mikrotikmanager.data.alerts

/** How the monitor watches an interface: physical/logical ports (`interface`) or tunnels (`tunnel`). */
enum class WatchKind(val wire: String) {
    Interface("interface"),
    Tunnel("tunnel"),
}
