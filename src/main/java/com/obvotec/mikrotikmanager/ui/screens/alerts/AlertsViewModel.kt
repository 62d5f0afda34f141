package com.obvotec.mikrotikmanager.ui.screens.alerts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvotec.mikrotikmanager.data.alerts.AlertHookStore
import com.obvotec.mikrotikmanager.data.alerts.AlertsBackend
import com.obvotec.mikrotikmanager.data.alerts.MONITOR_NAME
import com.obvotec.mikrotikmanager.data.alerts.WatchKind
import com.obvotec.mikrotikmanager.data.alerts.installMonitor
import com.obvotec.mikrotikmanager.data.alerts.monitorScript
import com.obvotec.mikrotikmanager.data.alerts.uninstallMonitor
import com.obvotec.mikrotikmanager.data.alerts.watchKind
import com.obvotec.mikrotikmanager.data.remote.ApiResult
import com.obvotec.mikrotikmanager.data.remote.CreateHookBody
import com.obvotec.mikrotikmanager.data.remote.UpdateHookBody
import com.obvotec.mikrotikmanager.data.routeros.RosResult
import com.obvotec.mikrotikmanager.data.routeros.RouterConnections
import com.obvotec.mikrotikmanager.ui.screens.auth.userMessage
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase
import com.obvotec.mikrotikmanager.ui.screens.common.call
import com.obvotec.mikrotikmanager.ui.screens.common.shortMessage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Router alerts screen: picks the interfaces and tunnels the router watches,
 * installs or removes the monitor script and manages the server-side hook.
 */
class AlertsViewModel(
    private val connections: RouterConnections,
    private val backend: AlertsBackend,
    private val hookStore: AlertHookStore,
    /** The user's current SMS number and email, for the channel section.
     */
    private val contact: suspend () -> Pair<String?, String?>,
) : ViewModel() {

    private val _state = MutableStateFlow(AlertsUiState())
    val state: StateFlow<AlertsUiState> = _state.asStateFlow()

    /** Router the current checklist was drawn for. Null while none is selected.
     */
    private var routerId: String? = null

    fun selectTab(tab: AlertsTab) = _state.update { it.copy(tab = tab) }

    fun dismiss() = _state.update { it.copy(error = null, notice = null) }

    /** Reloads the selected router.
     */
    fun retry() = retryTick.update { it + 1 }

    /**
     * Only a change matters here. Incrementing always yields a new value, which a StateFlow needs
     * before it emits again.
     */
    private val retryTick = MutableStateFlow(0)

    /** Toggles one row. Unsupported rows cannot be selected.
     */
    fun toggle(name: String) {
        _state.update {
            it.copy(rows = it.rows.map { row ->
                when {
                    // Other names and unsupported rows stay as they are. An unknown name changes
                    // nothing.
                    row.name != name || !row.supported -> row
                    else -> row.copy(selected = !row.selected)
                }
            })
        }
    }

    /** Shows the monitor script for the selected targets for review, with a
     * placeholder hook URL.
     */
    fun requestInstall() {
        val sel = _state.value.selectedTargets
        // An empty selection never reaches the preview.
        if (sel.isEmpty()) {
            _state.update { it.copy(error = "Pick at least one interface or tunnel to watch.") }
            return
        }
        // No hook exists yet, so the preview shows the placeholder URL.
        _state.update { it.copy(script = monitorScript(PREVIEW_URL, sel)) }
    }

    fun cancelInstall() = _state.update { it.copy(script = null) }

    fun confirmInstall() {
        // Without a router nothing happens, and the preview stays open.
        val id = routerId ?: return
        val current = _state.value
        val sel = current.selectedTargets
        // Snapshot taken first. The coroutine uses current and sel, not later state.
        _state.update { it.copy(script = null, busy = true, error = null, notice = null) }
        viewModelScope.launch {
            // Register the hook on the server first
            val res = backend.createAlertHook(
                CreateHookBody(
                    routerName = current.routerName ?: "router",
                    notifySms = current.hook?.notifySms ?: true,
                    notifyEmail = current.hook?.notifyEmail ?: true,
                ),
            )
            if (res is ApiResult.Err) {
                _state.update {
                    it.copy(busy = false, error = "Couldn't register alerts on the server. ${res.error.userMessage()}")
                }
                return@launch
            }
            // The cast holds because Err returned above.
            val created = (res as ApiResult.Ok).value

            val install = connections.call(id) {
                it.installMonitor(monitorScript(created.webhookUrl, sel))
            }
            if (install is RosResult.Err) {
                // Remove the hook just created so no orphan webhook is left on the server
                backend.deleteAlertHook(created.hook.id)
                _state.update {
                    it.copy(busy = false, error = "Couldn't install the monitor on the router. ${install.error.shortMessage()}")
                }
                return@launch
            }
            // Successful install, the previous hook for this router is no longer useful
            current.hook?.id?.let { backend.deleteAlertHook(it) }
            // Stored so that loadRouter finds this hook for the router on the next load.
            hookStore.setAlertHookId(id, created.hook.id)
            _state.update {
                it.copy(busy = false, hook = created.hook, alertsOn = true,
                    notice = "Alerts are on. The router reports changes within about a minute.")
            }
        }
    }

    /** Asks for confirmation before alerts are turned off.
     */
    fun requestStop() = _state.update { it.copy(stopRequested = true) }
    fun cancelStop() = _state.update { it.copy(stopRequested = false) }

    fun confirmStop() {
        val id = routerId ?: return
        // Captured before launch, so the hook deleted is the one shown when stopping was
        // confirmed.
        val hook = _state.value.hook
        _state.update { it.copy(stopRequested = false, busy = true, error = null) }
        viewModelScope.launch {
            val res = connections.call(id) { it.uninstallMonitor() }
            if (res is RosResult.Err) {
                // The monitor is still on the router, so the server hook is kept
                _state.update {
                    it.copy(busy = false, error = "Couldn't remove the monitor from the router. ${res.error.shortMessage()}")
                }
                return@launch
            }
            // Runs only after the monitor is gone from the router.
            hook?.let { backend.deleteAlertHook(it.id) }
            hookStore.setAlertHookId(id, null)
            _state.update {
                it.copy(busy = false, hook = null, alertsOn = false,
                    notice = "Alerts for this router are off.")
            }
        }
    }

    fun setSms(on: Boolean) = updateHook(UpdateHookBody(notifySms = on))
    fun setEmail(on: Boolean) = updateHook(UpdateHookBody(notifyEmail = on))

    private fun updateHook(body: UpdateHookBody) {
        // Without a hook there is nothing to update, and no request is sent.
        val hook = _state.value.hook ?: return
        viewModelScope.launch {
            when (val res = backend.updateAlertHook(hook.id, body)) {
                is ApiResult.Ok -> _state.update { it.copy(hook = res.value) }
                is ApiResult.Err -> _state.update { it.copy(error = res.error.userMessage()) }
            }
        }
    }

    /** Sends one test alert down the enabled channels and refreshes the event
     * log. No delivered channel is reported as a notice, not as an error.
     */
    fun sendTest() {
        val hook = _state.value.hook ?: return
        _state.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            when (val res = backend.testAlertHook(hook.id)) {
                is ApiResult.Ok -> {
                    // Any channel other than "sms" is named email. For ["sms", "email"] this gives
                    // "SMS and email". An empty list gives "".
                    val where = res.value.channels.joinToString(" and ") {
                        if (it == "sms") "SMS" else "email"
                    }
                    _state.update {
                        it.copy(
                            busy = false,
                            notice = if (where.isEmpty())
                                "The test couldn't be delivered. Check your phone number, email and channels."
                            else "Test alert sent by $where.",
                        )
                    }
                    // Reloaded so that the log shows the test alert.
                    loadEvents()
                }
                is ApiResult.Err -> _state.update {
                    it.copy(busy = false, error = res.error.userMessage())
                }
            }
        }
    }

    /** Runs while the screen is shown: a change of the selected router or a
     * [retry] reloads the router, and the event log is refreshed every
     * [EVENTS_EVERY_MS].
     */
    suspend fun poll() = coroutineScope {
        // Load the contact details first
        val (phone, email) = contact()
        _state.update { it.copy(phone = phone, email = email) }
        // Runs beside the router collection and no matter which router is selected. It is
        // cancelled with poll's scope.
        launch {
            while (true) {
                loadEvents()
                delay(EVENTS_EVERY_MS)
            }
        }
        // collectLatest cancels a load still running when the router changes or retry fires.
        // retryTick starts at 0, so combine emits as soon as the first router selection arrives.
        combine(connections.selected.distinctUntilChangedBy { it?.id }, retryTick) { r, _ -> r }
            .collectLatest { router ->
                if (router == null) {
                    // Cleared so that selecting any router later is treated as new and resets the
                    // screen.
                    routerId = null
                    _state.update {
                        it.copy(routerName = null, phase = ScreenPhase.NoRouter, rows = emptyList(), hook = null)
                    }
                    return@collectLatest
                }
                // A retry for the same router has the same id, so it skips this reset and reloads
                // over the rows already shown.
                if (router.id != routerId) {
                    routerId = router.id
                    // Only a new router resets the screen; retries keep the current rows
                    _state.update {
                        it.copy(routerName = router.name, phase = ScreenPhase.Loading, rows = emptyList(),
                            hook = null, alertsOn = false)
                    }
                }
                loadRouter(router.id)
            }
    }

    private suspend fun loadEvents() {
        when (val res = backend.alertEvents()) {
            is ApiResult.Ok -> _state.update { it.copy(events = res.value, eventsError = null) }
            is ApiResult.Err -> _state.update { it.copy(eventsError = res.error.userMessage()) }
        }
    }

    private suspend fun loadRouter(id: String) {
        // Hook is server data and does not require the router to be reachable
        val remembered = hookStore.alertHookId(id)
        // No remembered id means no server call. A failed hook list or an id no longer listed
        // leaves hook null.
        val hook = remembered?.let { hookId ->
            (backend.alertHooks() as? ApiResult.Ok)?.value?.firstOrNull { it.id == hookId }
        }
        val list = connections.call(id) { it.interfaces() }
        if (list is RosResult.Err) {
            // Keep the hook so its status stays visible
            _state.update { it.copy(phase = ScreenPhase.Error(list.error), hook = hook) }
            return
        }

        // A failed script fetch counts as no script: pre stays null and the default preselection
        // applies.
        val fetched = connections.call(id) { it.print("system/script") }
        val script = (fetched as? RosResult.Ok)?.value
            ?.firstOrNull { it["name"] == MONITOR_NAME }
        // Alerts count as on only when both the script and its scheduler entry exist
        val schedules = connections.call(id) { it.print("system/scheduler") }
        val scheduled = (schedules as? RosResult.Ok)?.value
            ?.any { it["name"] == MONITOR_NAME } == true
        // Targets named in the installed source, e.g. "ether1"="interface" adds ether1 to the set.
        val pre = script?.get("source")
            ?.let { src -> watchEntry.findAll(src).map { it.groupValues[1] }.toSet() }

        // Disabled links are never offered as rows.
        val links = (list as RosResult.Ok).value.filterNot { it.disabled }
        // Targets stored in the installed script win; otherwise tunnels and the
        // first ethernet port are preselected
        val watch = links.firstOrNull { it.type == "ether" }?.name
        val rows = links.map { link ->
            val kind = link.watchKind()
            WatchRow(
                name = link.name,
                kind = kind,
                running = link.running,
                selected = when {
                    // A found script decides alone, even when it names none of the current links.
                    pre != null -> link.name in pre
                    kind == WatchKind.Tunnel -> true
                    else -> link.name == watch
                },
            )
        }.sortedWith(compareBy({ it.kind != WatchKind.Tunnel }, { it.name }))

        _state.update {
            // A script without its scheduler entry, or the reverse, shows alerts as off.
            it.copy(phase = ScreenPhase.Ready, rows = rows, hook = hook,
                alertsOn = scheduled && script != null)
        }
    }

    companion object {
        /**
         * Event log refresh period, 30 seconds.
         */
        const val EVENTS_EVERY_MS = 30_000L
        /** Placeholder URL shown in the script preview; the real hook URL is
         * only used on install.
         */
        const val PREVIEW_URL = "https://<server>/api/v1/hook/<secret>"

        /** One watched target in the installed script's source: "name"="kind". */
        private val watchEntry = Regex("\"([^\"]+)\"=\"(interface|tunnel)\"")
    }
}
