/*
 * Provides a fixed list of four routers and picks the active one from it.
 */
package com.obvotec.mikrotikmanager.data.mock

import com.obvotec.mikrotikmanager.data.Router

object MockRouters {
    val all: List<Router> = listOf(
        Router("hq", "Office-HQ", "192.168.88.1:443", "RB4011", "7.16", "12d 4h", true),
        Router("north", "Branch-North", "10.20.0.1:443", "hAP ax3", "7.15", "3d 21h", true),
        Router("wh", "Warehouse", "10.30.0.1:443", "CCR2004", "7.16", "41d 2h", true),
        Router("lab", "Home-Lab", "lab.example.net:8443", "hEX S", "7.14", "—", false),
    )
    /**
     * current is always the first entry of all, so reordering the list changes the default router.
     */
    val current: Router = all.first()
}
