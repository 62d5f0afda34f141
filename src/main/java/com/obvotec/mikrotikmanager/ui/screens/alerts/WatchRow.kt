package com.obvotec.mikrotikmanager.ui.screens.alerts

import com.obvotec.mikrotikmanager.data.alerts.WATCHABLE_NAME
import com.obvotec.mikrotikmanager.data.alerts.WatchKind

/** One watchable row. */
data class WatchRow(
    val name: String,
    val kind: WatchKind,
    val running: Boolean,
    val selected: Boolean,
) {
    /** Whether the name matches [WATCHABLE_NAME]. */
    val supported: Boolean get() = WATCHABLE_NAME.matches(name)
}
