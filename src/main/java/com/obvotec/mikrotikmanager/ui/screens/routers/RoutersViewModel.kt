package com.obvotec.mikrotikmanager.ui.screens.routers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvotec.mikrotikmanager.data.Router
import com.obvotec.mikrotikmanager.data.RouterRepository
import com.obvotec.mikrotikmanager.data.routeros.RouterConnections
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Router list / switcher with the live connection state of each router. A manual
 * [refresh] probes every router; [select] makes one the current router.
 */
class RoutersViewModel(
    repository: RouterRepository,
    private val connections: RouterConnections,
) : ViewModel() {

    /** Repository routers overlaid with live endpoints from [connections]; null until the first emission. */
    val routers: StateFlow<List<Router>?> =
        combine(repository.routers, connections.activeEndpoints) { list, endpoints ->
            list.map { r ->
                if (r.localHost.isNullOrBlank()) r else r.copy(activeEndpoint = endpoints[r.id])
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    // Must stay below _refreshing: initialisers run top to bottom, and refresh reads it.
    init {
        // Probe once as soon as the list is created.
        refresh()
    }

    /** Re-probe every router; no-op while a pass is already in flight. */
    fun refresh() {
        if (_refreshing.value) return
        // Set before launching so a call arriving before the pass ends returns early rather than
        // starting an overlapping probe.
        _refreshing.value = true
        viewModelScope.launch {
            try {
                connections.refreshAll()
            } finally {
                // Cleared in finally so a failed or cancelled refreshAll still resets the flag and
                // later refreshes can run.
                _refreshing.value = false
            }
        }
    }

    fun select(routerId: String) = connections.select(routerId)
}
