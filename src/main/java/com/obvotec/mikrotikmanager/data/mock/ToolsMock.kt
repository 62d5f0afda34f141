/*
 * Canned console content: a transcript of two print commands with their output, the prompt text
 * those command lines start with, and three backup entries.
 */
package com.obvotec.mikrotikmanager.data.mock

object ToolsMock {

    val terminal = listOf(
        "[admin@Office-HQ] > /ip/address/print",
        " #   ADDRESS            INTERFACE",
        " 0   192.168.88.1/24    bridge-LAN",
        " 1 D 203.0.113.12/22    ether1-WAN",
        " 2   10.5.50.1/24       hotspot-br",
        "[admin@Office-HQ] > /system/resource/print",
        "          uptime: 12d4h18m22s",
        "         version: 7.16 (stable)",
        "        cpu-load: 23%"
    )

    const val prompt = "[admin@Office-HQ] > "

    /**
     * Each BackupFile holds a file name and a caption joining age and size with a middle dot.
     */
    val backups = listOf(
        BackupFile("HQ-2026-09-25.backup", "Today 14:02 · 412 KB"),
        BackupFile("HQ-2026-09-18.backup", "7 days ago · 409 KB"),
        BackupFile("HQ-export-0918.rsc", "7 days ago · 38 KB")
    )
}
