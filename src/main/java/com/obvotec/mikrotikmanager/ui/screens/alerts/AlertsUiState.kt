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
    val alertsOn: Boolean = false,
    val events: List<AlertEvent> = emptyList(),
    val eventsError: String? = null,

    // ── Contacts ──
    val phone: String? = null,
    val email: String? = null,

    // ── Confirmations + feedback ──
    val script: String? = null,      // script awaiting confirmation
    val stopRequested: Boolean = false,
    val busy: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
) {
    /**
     * Active only when a hook is loaded and alertsOn is true; an alertsOn flag with a null hook
     * still reads as inactive.
     */
    val active: Boolean get() = hook != null && alertsOn

    /** Rows that are both selected and supported, as watch targets. */
    val selectedTargets: List<WatchTarget>
        get() = rows.filter { it.selected && it.supported }
            .map { WatchTarget(it.name, it.kind) }
}
