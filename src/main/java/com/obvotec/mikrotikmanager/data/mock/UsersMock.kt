/*
 * Sample user lists for the hotspot and PPP sections; each RouterUser takes a name, a detail line,
 * a status text and a flag.
 */
package com.obvotec.mikrotikmanager.data.mock

object UsersMock {

    /**
     * In both lists the last argument is true exactly where the status reads Active or Connected,
     * and false for every Offline entry.
     */
    val hotspot = listOf(
        RouterUser("guest-204", "10.5.50.23 · 1.2 GB", "Active · 1h 12m", true),
        RouterUser("room-12", "10.5.50.41 · 340 MB", "Active · 22m", true),
        RouterUser("lobby-tablet", "profile: 5M-limit", "Offline", false),
        RouterUser("staff-desk", "10.5.50.9 · 4.8 GB", "Active · 6h 40m", true),
        RouterUser("temp-0925", "profile: 1-day", "Offline", false)
    )

    val ppp = listOf(
        RouterUser("branch-north", "l2tp · 172.16.1.2", "Connected · 3d 21h", true),
        RouterUser("remote-laptop", "sstp · 172.16.1.7", "Connected · 2h 5m", true),
        RouterUser("vendor-access", "ovpn · disabled", "Offline", false)
    )
}
