package com.obvotec.mikrotikmanager.data.alerts

/** An interface the router-side monitor script watches, by name and kind. */
data class WatchTarget(val name: String, val kind: WatchKind)
