/*
 * Holds fixed sample filter rules, NAT rules and DHCP leases for the Firewall & NAT screen, each
 * built once when the object is first used.
 */
package com.obvotec.mikrotikmanager.data.mock

/** Mock data for the Firewall & NAT screen. */
object FirewallMock {
    /**
     * The indexes start at 0 in each list and start again in nat, so they are unique only within
     * one list.
     */
    val filter = listOf(
        FwRule(0, "input", "accept", "state=established,related", "allow established", true),
        FwRule(1, "input", "drop", "state=invalid", "drop invalid", true),
        FwRule(2, "input", "accept", "proto=icmp", "allow ping", true),
        FwRule(3, "input", "drop", "in-if-list=!LAN", "drop all not from LAN", true),
        FwRule(4, "forward", "drop", "src=10.5.50.0/24 dst-port=25", "block guest SMTP", false),
    )

    /**
     * Both dstnat entries share the same chain and action and differ only in their other fields.
     */
    val nat = listOf(
        FwRule(0, "srcnat", "masquerade", "out-if-list=WAN", "default masquerade", true),
        FwRule(1, "dstnat", "dst-nat", "tcp 8080 → 192.168.88.20:80", "web server", true),
        FwRule(2, "dstnat", "dst-nat", "tcp 3389 → 192.168.88.30", "RDP (disabled)", false),
    )

    /**
     * One lease has a dash as its host, and its address is the one in the removed line of
     * BackupsMock.diff.
     */
    val leases = listOf(
        DhcpLease("nas-01", "192.168.88.20", "DC:A6:32:1B:44:0E", true),
        DhcpLease("printer-2F", "192.168.88.35", "3C:2A:F4:90:11:7B", true),
        DhcpLease("android-7f3a", "192.168.88.143", "A4:50:46:2C:9E:01", false),
        DhcpLease("laptop-hr", "192.168.88.151", "70:1A:B8:55:C3:22", false),
        DhcpLease("—", "192.168.88.166", "F0:18:98:6D:0A:9C", false),
    )
}
