/*
 * Fixed sample data for an alerts screen. It holds a list of raised alerts, the alert rules a user
 * can switch, and the delivery channels with their on flags. All of it is literal values; nothing
 * is read from a router or the database.
 */
package com.obvotec.mikrotikmanager.data.mock

object AlertsMock {

    /**
     * Four alerts: one Critical, two Warning and one Caution. The first string of each is a short
     * key, and no two keys are the same.
     */
    val alerts: List<MockAlert> = listOf(
        MockAlert("down", "Router unreachable",
            "No reply from outside for 4 min. Last seen 14:02.",
            "Home-Lab · lab.example", "4 min ago", AlertSeverity.Critical),
        MockAlert("wan", "WAN link above 90%",
            "ether1 at 94 Mbps of 100 for 12 min.",
            "Office-HQ", "18 min ago", AlertSeverity.Warning),
        MockAlert("login", "Repeated failed logins",
            "37 attempts from 203.0.113.4 on SSH in 10 min.",
            "Warehouse", "1 h ago", AlertSeverity.Warning),
        MockAlert("temp", "Temperature high",
            "Board at 68 °C, threshold 65 °C.",
            "Branch-North", "Yesterday", AlertSeverity.Caution),
    )

    /**
     * Seven rules, all switched on except the one for config changes made outside the app.
     */
    val rules: List<AlertToggle> = listOf(
        AlertToggle("Router down", "no reply for > 3 min", true),
        AlertToggle("CPU high", "cpu-load > 80% for 5 min", true),
        AlertToggle("Temperature", "temperature > 65 °C", true),
        AlertToggle("Link saturated", "interface > 90% for 10 min", true),
        AlertToggle("Tunnel down", "any PPP / IPsec / WireGuard peer", true),
        AlertToggle("Failed logins", "> 20 failures in 10 min", true),
        AlertToggle("Config changed outside app", "any change not made here", false),
    )

    /**
     * Two of the five channels are off. The subtitles are display text only, with contact details
     * masked.
     */
    val channels: List<AlertToggle> = listOf(
        AlertToggle("Push notification", "This phone", true),
        AlertToggle("SMS", "Local SMS provider · +00 000 ••• 0000", true),
        AlertToggle("Telegram bot", "Not connected", false),
        AlertToggle("Email", "s.lane@…", true),
        AlertToggle("Webhook", "POST to your own system", false),
    )
}
