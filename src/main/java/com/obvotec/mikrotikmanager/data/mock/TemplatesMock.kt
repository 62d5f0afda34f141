/*
 * Fixed sample data for the template and script screens: three router templates, each pairing a
 * name and description with a short meta caption, a colour tone and icon path text, plus four
 * labelled script shortcuts.
 */
package com.obvotec.mikrotikmanager.data.mock

object TemplatesMock {

    /**
     * Each meta string joins two phrases with a middle dot, and each of the three templates uses a
     * different TemplateTone value.
     */
    val templates = listOf(
        RouterTemplate(
            name = "Secure baseline",
            desc = "Firewall for input and forward, disable unused services, strong admin, NTP, logging to cloud.",
            meta = "1 min · reboot not needed",
            tone = TemplateTone.Green,
            iconPath = "M12 3l8 3v6c0 4.5-3.4 8.2-8 9-4.6-.8-8-4.5-8-9V6z"
        ),
        RouterTemplate(
            name = "Café hotspot",
            desc = "Guest bridge, hotspot server, login page with your logo, voucher profiles, client isolation.",
            meta = "2 min · asks for SSID and logo",
            tone = TemplateTone.Blue,
            iconPath = "M2 8a15 15 0 0 1 20 0M5 12a10 10 0 0 1 14 0M8.5 15.5a5 5 0 0 1 7 0M12 19h.01"
        ),
        RouterTemplate(
            name = "Site-to-site VPN",
            desc = "WireGuard between two of your routers with routes, keepalive and firewall holes.",
            meta = "1 min · pick the second router",
            tone = TemplateTone.Purple,
            iconPath = "M4 12h6M14 12h6M8 8l-4 4 4 4M16 8l4 4-4 4"
        )
    )

    /**
     * Each shortcut pairs a display label with a console command path; only the second entry adds
     * an argument after its path.
     */
    val scripts = listOf(
        ScriptShortcut("Reset LTE modem", "/interface/lte/reset"),
        ScriptShortcut("Clear connections", "/ip/firewall/connection/remove [find]"),
        ScriptShortcut("Speed test to HQ", "/tool/bandwidth-test"),
        ScriptShortcut("Reboot at 03:00", "/system/scheduler")
    )
}
