package com.obvotec.mikrotikmanager.ui.screens.firewall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvotec.mikrotikmanager.data.routeros.DhcpLease
import com.obvotec.mikrotikmanager.data.routeros.FirewallRule
import com.obvotec.mikrotikmanager.data.routeros.FirewallTable
import com.obvotec.mikrotikmanager.data.routeros.RosResult
import com.obvotec.mikrotikmanager.data.routeros.RouterConnections
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase
import com.obvotec.mikrotikmanager.ui.screens.common.call
import com.obvotec.mikrotikmanager.ui.screens.common.shortMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Firewall. Each tab makes what it shows actionable:
 *   - Filter/NAT rules can be toggled (disable/enable), with the panel
 *     flipping immediately and rolling back only on failure.
 *   - DHCP leases can be promoted from dynamic to static, after which the
 *     lease list is refreshed so the row's flag updates.
 *
 * The three tabs load independently and lazily, so switching to one you've
 * already visited is instant. A failed mutation surfaces a one-shot message and
 * leaves the panel as it was.
 */
class FirewallViewModel(private val connections: RouterConnections) : ViewModel() {

    private val _state = MutableStateFlow(FirewallUiState())
    val state: StateFlow<FirewallUiState> = _state.asStateFlow()

    private val tab = MutableStateFlow(FirewallTab.Filter)
    private val retryTick = MutableStateFlow(0)

    // Reset per-router/tab fetch bookkeeping on selector change.
    private var routerId: String? = null

    // Which tabs have data loaded for the current router, so re-visiting one is instant.
    private val loaded = mutableSetOf<FirewallTab>()

    fun selectTab(t: FirewallTab) {
        // Required, not just a shortcut: tab wouldn't re-emit an equal value, so setting Loading
        // here would leave the spinner stuck.
        if (t == tab.value) return
        _state.update {
            it.copy(
                tab = t,
                phase = when {
                    // Without a router there is nothing to load, so the NoRouter phase wins over
                    // any tab.
                    it.phase == ScreenPhase.NoRouter -> it.phase
                    t in loaded -> ScreenPhase.Ready
                    else -> ScreenPhase.Loading
                },
                actionError = null,
            )
        }
        // State gets the new tab first, so a load that finishes for the old tab sees the mismatch
        // and leaves the phase alone.
        tab.value = t
    }

    fun retry() {
        // Only an Error phase turns back into a spinner. The tick always bumps, so Retry refetches
        // even from Ready.
        _state.update { if (it.phase is ScreenPhase.Error) it.copy(phase = ScreenPhase.Loading) else it }
        retryTick.update { it + 1 }
    }

    fun dismissError() = _state.update { it.copy(actionError = null) }

    suspend fun poll() {
        // distinctUntilChangedBy keys on the id only, so a name or online change on the same
        // router doesn't restart loading. collectLatest cancels an in-flight load when the router,
        // tab or retry tick changes. The tick exists because combine only re-emits on a changed
        // value.
        combine(connections.selected.distinctUntilChangedBy { it?.id }, tab, retryTick) { d, t, _ -> d to t }
            .collectLatest { (device, t) ->
                if (device == null) {
                    routerId = null
                    loaded.clear()
                    _state.value = FirewallUiState(tab = t, phase = ScreenPhase.NoRouter)
                    return@collectLatest
                }
                // Loaded tabs reset only when the router changes; a tab change keeps what was
                // already fetched.
                if (device.id != routerId) {
                    routerId = device.id
                    loaded.clear()
                    _state.value = FirewallUiState(
                        routerName = device.name,
                        online = device.online,
                        tab = t,
                        phase = ScreenPhase.Loading,
                    )
                }
                load(device.id, t)
            }
    }

    private suspend fun load(id: String, t: FirewallTab) {
        val result = when (t) {
            FirewallTab.Filter -> when (val x = connections.call(id) { it.firewallRules(FirewallTable.Filter) }) {
                is RosResult.Ok -> RosResult.Ok<FirewallUiState.() -> FirewallUiState> { copy(filter = x.value) }
                is RosResult.Err -> RosResult.Err(x.error)
            }
            FirewallTab.Nat -> when (val x = connections.call(id) { it.firewallRules(FirewallTable.Nat) }) {
                is RosResult.Ok -> RosResult.Ok<FirewallUiState.() -> FirewallUiState> { copy(nat = x.value) }
                is RosResult.Err -> RosResult.Err(x.error)
            }
            FirewallTab.Dhcp -> when (val x = connections.call(id) { it.dhcpLeases() }) {
                is RosResult.Ok -> RosResult.Ok<FirewallUiState.() -> FirewallUiState> { copy(leases = x.value) }
                is RosResult.Err -> RosResult.Err(x.error)
            }
        }
        when (result) {
            is RosResult.Ok -> {
                // Marked loaded even if the user has left this tab, so coming back shows the data
                // as Ready.
                loaded += t
                _state.update {
                    // Applies the result to the latest state, which keeps other tabs' lists and
                    // any newer fields.
                    val merged = result.value(it)
                    // Stop the spinner only if the user is still on this tab.
                    if (merged.tab == t) merged.copy(online = true, phase = ScreenPhase.Ready) else merged
                }
            }
            is RosResult.Err -> _state.update { s ->
                if (s.tab == t) s.copy(online = false, phase = ScreenPhase.Error(result.error)) else s
            }
        }
    }

    // ── rule toggle ──────────────────────────────────────────────────────────

    /** Enable (`enable = true`) or disable a rule. Dynamic rules can't be toggled. */
    fun setRuleEnabled(row: FirewallRule, enable: Boolean) {
        if (row.dynamic) return
        val id = routerId ?: return
        // Acts on the tab showing now; a tab whose table is null has no rules to toggle.
        val table = _state.value.tab.table ?: return
        // Read the true current value from state, not the click-time snapshot
        // (which may be stale), so a rollback can't write a wrong value.
        val previousDisabled = currentRule(table, row.id)?.disabled ?: row.disabled

        updateRule(table, row.id) { it.copy(disabled = !enable) } // optimistic
        // Runs in viewModelScope, outside poll's collectLatest, so a tab or router switch doesn't
        // cancel it.
        viewModelScope.launch {
            when (val out = connections.call(id) { it.setRuleDisabled(table, row.id, !enable) }) {
                is RosResult.Ok -> Unit
                is RosResult.Err -> {
                    // If the rule is no longer in the list, the map changes nothing.
                    updateRule(table, row.id) { it.copy(disabled = previousDisabled) } // roll back
                    _state.update {
                        it.copy(actionError = "Couldn't ${if (enable) "enable" else "disable"} rule ${row.index}. ${out.error.shortMessage()}")
                    }
                }
            }
        }
    }

    // ── DHCP lease → static ──────────────────────────────────────────────────

    /** Promote a dynamic lease to a static one. No-op if already static. Guarded
     *  against re-entry so two make-static calls can't race on the same lease. */
    fun makeStatic(row: DhcpLease) {
        if (!row.dynamic) return
        val id = routerId ?: return
        // The same lease id can't be promoted twice while one call is still pending.
        if (row.id in _state.value.pendingLeases) return // already in flight
        _state.update { it.copy(pendingLeases = it.pendingLeases + row.id) }
        viewModelScope.launch {
            val made = connections.call(id) { it.makeLeaseStatic(row.id) }
            // The pending mark is cleared before the outcome is handled, so it clears on both
            // success and failure.
            _state.update { it.copy(pendingLeases = it.pendingLeases - row.id) }
            when (made) {
                is RosResult.Err -> {
                    _state.update { it.copy(actionError = "Couldn't make ${row.hostName ?: row.address} static. ${made.error.shortMessage()}") }
                }
                is RosResult.Ok -> {
                    // Refresh so the row's dynamic flag flips to static.
                    when (val fresh = connections.call(id) { it.dhcpLeases() }) {
                        is RosResult.Ok -> _state.update { it.copy(leases = fresh.value) }
                        is RosResult.Err -> _state.update { s ->
                            // Refresh failed but the mutation succeeded — patch locally.
                            s.copy(leases = s.leases.map { if (it.id == row.id) it.copy(dynamic = false) else it })
                        }
                    }
                }
            }
        }
    }

    // ── rule list helpers ────────────────────────────────────────────────────

    private fun currentRule(table: FirewallTable, id: String): FirewallRule? {
        val s = _state.value
        // Any table other than Nat maps to the filter list.
        return (if (table == FirewallTable.Nat) s.nat else s.filter).firstOrNull { it.id == id }
    }

    private fun updateRule(table: FirewallTable, id: String, f: (FirewallRule) -> FirewallRule) =
        _state.update {
            if (table == FirewallTable.Nat) it.copy(nat = it.nat.map { x -> if (x.id == id) f(x) else x })
            else it.copy(filter = it.filter.map { x -> if (x.id == id) f(x) else x })
        }
}
