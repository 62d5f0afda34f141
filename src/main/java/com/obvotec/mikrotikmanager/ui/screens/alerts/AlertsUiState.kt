package com.obvotec.mikrotikmanager.ui.screens.alerts

import com.obvotec.mikrotikmanager.data.alerts.WatchTarget
import com.obvotec.mikrotikmanager.data.remote.AlertEvent
import com.obvotec.mikrotikmanager.data.remote.AlertHook
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase

/**
 * Defaults open on the Events tab in the Loading phase, with empty rows and events.
 */
data class AlertsUiState(
    val tab: AlertsTab = AlertsTab.Events,
    val routerName: String? = null,
    val phase: ScreenPhase = ScreenPhase.Loading,

    // ── Enable ──
    val rows: List<WatchRow> = emptyList(),

    // ── Status + history ──
    val hook: AlertHook? = null,
    val installed: Boolean = false,
    val events: List<AlertEvent> = emptyList(),
    val eventsError: String? = null,

    // ── Contacts ──
    val phone: String? = null,
    val email: String? = null,

    // ── Confirmations + feedback ──
    val confirmScript: String? = null,      // script awaiting confirmation
    val confirmStop: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val error: String? = null,
) {
    /**
     * Active only when a hook is loaded and installed is true; an installed flag with a null hook
     * still reads as inactive.
     */
    val active: Boolean get() = hook != null && installed

    /** Rows that are both selected and supported, as watch targets. */
    val selectedTargets: List<WatchTarget>
        get() = rows.filter { it.selected && it.supported }
            .map { WatchTarget(it.name, it.kind) }
}
