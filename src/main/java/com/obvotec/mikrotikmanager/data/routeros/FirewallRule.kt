package com.obvotec.mikrotikmanager.data.routeros

/** A firewall rule as listed by the app. */
data class FirewallRule(
    val id: String,         // RouterOS item id
    val index: Int,
    val chain: String,
    val action: String,     // RouterOS action, e.g. accept or drop
    val disabled: Boolean,
    val dynamic: Boolean,
    val comment: String?,
    val match: String,      // the rule's match criteria as text
)
