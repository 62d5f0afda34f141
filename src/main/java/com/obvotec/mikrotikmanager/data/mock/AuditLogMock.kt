/*
 * Fixed sample audit log of six entries with ids 1 to 6, covering all three AuditKind values. The
 * time strings are display text, not parsed timestamps.
 */
package com.obvotec.mikrotikmanager.data.mock

object AuditLogMock {

    /**
     * The entries run newest first by their time labels. Four can be reverted and two cannot, so
     * both states of the flag appear.
     */
    val entries: List<AuditEntry> = listOf(
        AuditEntry(1, AuditKind.Assistant, "Firewall rule added", "Sam", "Assistant", "Office-HQ", "14:22",
            "/ip/firewall/filter/add … action=drop time=9h-17h", true),
        AuditEntry(2, AuditKind.Human, "Hotspot user kicked", "Dana T.", "App", "Café Lumen · Main St", "13:05",
            "/ip/hotspot/active/remove guest-204", false),
        AuditEntry(3, AuditKind.External, "Config changed outside app", "admin (WinBox)", "192.168.88.50", "Warehouse", "11:48",
            "/ip/dhcp-server/lease removed 192.168.88.166", true),
        AuditEntry(4, AuditKind.Human, "Template applied", "Sam", "App", "Cedar Clinic · Parking", "Yesterday 18:30",
            "Secure baseline v3 · 41 lines", true),
        AuditEntry(5, AuditKind.Assistant, "Diagnosis run · PPPoE reconnected", "Nora P.", "Diagnose", "Cedar Clinic · Lab", "Yesterday 09:12",
            "/interface/pppoe-client/disable,enable pppoe-out1", false),
        AuditEntry(6, AuditKind.Human, "Backup restored", "Sam", "App", "Home-Lab", "Sep 23",
            "HQ-2026-09-18.backup", true),
    )
}
