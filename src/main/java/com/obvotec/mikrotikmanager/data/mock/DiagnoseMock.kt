/*
 * Provides a fixed list of sample checks for the Diagnose screen, built once when the object is
 * first used.
 */
package com.obvotec.mikrotikmanager.data.mock

/** Mock data for the Diagnose screen. */
object DiagnoseMock {
    /**
     * Failed checks show a dash for ms and the last passing check has an empty ms, so display code
     * must handle both.
     */
    val checks = listOf(
        DiagnoseCheck("WAN link", "ether1 up · 1 Gbps full", "2 ms", true),
        DiagnoseCheck("PPPoE session", "pppoe-out1 · disconnected 14:02", "—", false),
        DiagnoseCheck("Default route", "0.0.0.0/0 via pppoe-out1 (inactive)", "—", false),
        DiagnoseCheck("Gateway reachable", "203.0.113.1 · 4/4 replies", "6 ms", true),
        DiagnoseCheck("DNS", "1.1.1.1 · timeout (no route)", "—", false),
        DiagnoseCheck("DHCP server", "bridge-LAN · 41 leases", "1 ms", true),
        DiagnoseCheck("NTP / clock", "synced · 2026-09-26 14:31", "", true),
    )
}
