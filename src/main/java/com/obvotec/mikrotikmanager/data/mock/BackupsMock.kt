/*
 * Holds fixed sample data for the Backups screen: dated backup versions and config diff lines,
 * both built once when the object is first used.
 */
package com.obvotec.mikrotikmanager.data.mock

/** Mock data for the Backups screen. */
object BackupsMock {
    /**
     * Listed newest first; changed is a separate flag and is not derived from the change text.
     */
    val versions = listOf(
        BackupVersion("Today · 03:00", "2 lines added, 1 removed", true),
        BackupVersion("Yesterday · 03:00", "No change", false),
        BackupVersion("Sep 24 · 03:00", "14 lines changed (firewall)", true),
        BackupVersion("Sep 23 · 11:42 · manual", "Before RouterOS upgrade", false),
    )

    /**
     * Each text already starts with its +, - or space prefix, so the prefix and the kind must be
     * kept in agreement by hand.
     */
    val diff = listOf(
        DiffLine(DiffKind.Added, "+ /ip/firewall/filter add chain=forward dst-address-list=tiktok action=drop time=9h-17h,mon-fri"),
        DiffLine(DiffKind.Added, "+ /ip/firewall/address-list add list=tiktok address=tiktok.com"),
        DiffLine(DiffKind.Removed, "- /ip/dhcp-server/lease add address=192.168.88.166 mac-address=F0:18:98:6D:0A:9C"),
        DiffLine(DiffKind.Context, "  /system/identity set name=Office-HQ"),
    )
}
