package com.obvotec.mikrotikmanager.ui.screens.users

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvotec.mikrotikmanager.data.routeros.ActiveSession
import com.obvotec.mikrotikmanager.data.routeros.RosError
import com.obvotec.mikrotikmanager.data.routeros.RosResult
import com.obvotec.mikrotikmanager.data.routeros.RouterConnections
import com.obvotec.mikrotikmanager.data.routeros.RouterOsClient
import com.obvotec.mikrotikmanager.data.routeros.SessionKind
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase
import com.obvotec.mikrotikmanager.ui.screens.common.pollUntilError
import com.obvotec.mikrotikmanager.ui.screens.common.shortMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the "who's connected" screen state: the active kind (Hotspot / PPP),
 * the loaded sessions and the kicks still in flight.
 *
 * @param connections the router connections this screen reads sessions from
 *   and kicks sessions on
 */
class UsersViewModel(
    private val connections: RouterConnections,
) : ViewModel() {

    // Which router the loaded sessions belong to; null while no router is
    // selected.
    private var routerId: String? = null

    private val _state = MutableStateFlow(UsersUiState())
    val state: StateFlow<UsersUiState> = _state.asStateFlow()

    // Hotspot vs PPP section, switched by selectKind().
    private val kind = MutableStateFlow(SessionKind.Hotspot)

    // Bumped by retry(): re-runs the poll chain even when the selected router
    // and kind are unchanged.
    private val retryTick = MutableStateFlow(0)

    // The last loaded session list, so rows can be republished without a
    // network round-trip.
    private var sessions: List<ActiveSession> = emptyList()

    // Sessions with a disconnect in flight, by id. Polls skip them so a
    // kicked row doesn't reappear before the router has dropped it.
    private val pendingKicks = mutableSetOf<String>()

    /**
     * Switches the hotspot/PPP section. A different kind re-fetches the
     * selected router (the poll loop is keyed on [kind]); picking the kind
     * already active is a no-op. The stale list is dropped immediately.
     */
    fun selectKind(k: SessionKind) {
        if (k == kind.value) return
        sessions = emptyList()
        _state.update {
            it.copy(
                kind = k,
                sessions = emptyList(),
                // Back to Loading, unless there is no router to load from.
                phase = if (it.phase is ScreenPhase.NoRouter) it.phase else ScreenPhase.Loading,
            )
        }
        // Set last, after the list is cleared, so the restarted fetch begins from an empty list.
        kind.value = k
    }

    /**
     * Re-runs the router → kind → fetch → poll chain. An error phase goes
     * back to Loading.
     */
    fun retry() {
        _state.update {
            it.copy(
                phase = if (it.phase is ScreenPhase.Error) ScreenPhase.Loading else it.phase,
            )
        }
        retryTick.update { it + 1 }
    }

    /** Opens the kick confirmation for [row]. */
    fun requestKick(row: UserRowUi) {
        _state.update { it.copy(confirmKick = row) }
    }

    /** Dismisses the kick confirmation without disconnecting anyone. */
    fun cancelKick() {
        _state.update { it.copy(confirmKick = null) }
    }

    /** Clears the kick-failure message, once it's been shown. */
    fun dismissError() {
        _state.update { it.copy(errorMessage = null) }
    }

    /**
     * Disconnects the session under the kick confirmation. The row is hidden
     * at once; if the disconnect fails it is put back at its old position
     * and an error message names the session.
     */
    fun confirmKick() {
        val row = _state.value.confirmKick ?: return
        val id = routerId
        val session = sessions.firstOrNull { it.id == row.key }
        _state.update { it.copy(confirmKick = null) }
        // If the router was deselected or a poll already dropped the session, the dialog just
        // closes.
        if (id != null && session != null) {
            // The old position is taken before removal so a failed kick can put the row back where
            // it was.
            val index = sessions.indexOf(session)
            // Marked pending before the row is removed, so a poll finishing meanwhile filters it
            // out instead of showing it again.
            pendingKicks += session.id
            // Optimistic: the row vanishes at once.
            sessions = sessions - session
            publish()
            viewModelScope.launch {
                // Failures are reported through the error message, not the
                // screen's error phase; cancellation is rethrown.
                val result = try {
                    connections.client(id).disconnect(session)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    RosResult.Err(RosError.Unknown(e.message))
                }
                // Cleared on success and failure alike. After a success the router no longer lists
                // the session.
                pendingKicks -= session.id
                // A failed kick means the session is still connected: put the
                // row back if it isn't listed any more.
                if (result is RosResult.Err) {
                    // Only reinserted when absent, so the row never appears twice, and only while the same
                    // router and section are shown.
                    if (routerId == id && kind.value == session.kind && sessions.none { it.id == session.id }) {
                        val restored = sessions.toMutableList()
                        // Polls may have changed the list while the kick ran, so the old index is
                        // clamped: index 5 in a list now 3 long appends at 3.
                        restored.add(index.coerceIn(0, restored.size), session)
                        sessions = restored
                    }
                    _state.update { it.copy(errorMessage = "Couldn't disconnect ${session.user}. ${result.error.shortMessage()}") }
                    publish()
                }
            }
        }
    }

    /**
     * Follows the selected router (by id), the section and retry requests;
     * each change restarts the fetch loop, which refreshes the sessions every
     * [REFRESH_INTERVAL_MS] until the first error.
     */
    suspend fun poll() {
        combine(
            connections.selected.distinctUntilChangedBy { it?.id },
            kind,
            retryTick,
        ) { router, selectedKind, _ -> router to selectedKind }
            .collectLatest { (selected, currentKind) ->
                if (selected == null) {
                    // No router: never attempt a network call.
                    routerId = null
                    sessions = emptyList()
                    // Replacing the whole state also drops any open kick confirmation and error
                    // message.
                    _state.value = UsersUiState(kind = currentKind, phase = ScreenPhase.NoRouter)
                    return@collectLatest
                }
                // Same router after a kind change or retry: the state is kept, since selectKind()
                // has already cleared the list.
                if (selected.id != routerId) {
                    // A different router was just selected: reset to Loading
                    // rather than showing the previous router's sessions.
                    routerId = selected.id
                    sessions = emptyList()
                    _state.value = UsersUiState(
                        routerName = selected.name,
                        online = selected.online,
                        kind = currentKind,
                        phase = ScreenPhase.Loading,
                    )
                }
                val client: RouterOsClient
                // client() may throw. That becomes an Error phase instead of ending the collector,
                // so retry() can still restart it.
                try {
                    client = connections.client(selected.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _state.update {
                        it.copy(online = false, phase = ScreenPhase.Error(RosError.Unknown(e.message)))
                    }
                    return@collectLatest
                }
                val error = pollUntilError { fail ->
                    launch {
                        while (true) {
                            when (val result = client.activeSessions(currentKind)) {
                                is RosResult.Ok -> {
                                    // Kicks still in flight stay hidden even if the router still
                                    // reports them.
                                    sessions = result.value.filterNot { it.id in pendingKicks }
                                    _state.update { it.copy(online = true, phase = ScreenPhase.Ready) }
                                    publish()
                                    // The first fetch runs at once, and later ones follow every 10
                                    // s.
                                    delay(REFRESH_INTERVAL_MS)
                                }
                                is RosResult.Err -> {
                                    fail(result.error)
                                    return@launch
                                }
                            }
                        }
                    }
                }
                // Polling stays stopped until retry() or a router or kind change restarts the
                // chain.
                _state.update {
                    it.copy(online = false, phase = ScreenPhase.Error(error))
                }
            }
    }

    /**
     * Rows are always rebuilt from sessions, so call this after every change to it.
     */
    private fun publish() {
        _state.update { it.copy(sessions = sessions.map(::toRow)) }
    }

    companion object {
        const val REFRESH_INTERVAL_MS = 10_000L
    }
}
