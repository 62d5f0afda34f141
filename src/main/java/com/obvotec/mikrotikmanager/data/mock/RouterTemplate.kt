package com.obvotec.mikrotikmanager.data.mock

/**
 * A ready-made router preset the user can pick instead of typing from scratch —
 * think "Home Wi-Fi", "Small office", "ISP CPE".
 */
data class RouterTemplate(
    val name: String,
    /** One-line description of what the preset is for. */
    val desc: String,
    /** Generic stats line, e.g. "6–12 clients · 4–12 firewall rules". */
    val meta: String,
    val tone: TemplateTone,
    /** Path data for the tile's icon. */
    val iconPath: String,
)
