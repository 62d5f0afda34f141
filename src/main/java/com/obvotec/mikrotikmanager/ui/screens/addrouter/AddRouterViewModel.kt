/*
 * Drives the add/edit router form and keeps all results in one state flow. In edit mode it first
 * loads the stored settings into the form. Each field callback goes through edit(), which updates
 * the form and clears that field's error; for connection fields it also discards any running or
 * finished probe. test() validates the connection fields, probes the public and optional local
 * endpoints and remembers the identity it reached. save() validates the whole form, then adds or
 * updates through the repository, pinning the probed certificate fingerprint when allowed. The
 * screen reacts to the saved and deleted flags and must clear them with onNavigated().
 */
package com.obvotec.mikrotikmanager.ui.screens.addrouter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvotec.mikrotikmanager.data.PinChange
import com.obvotec.mikrotikmanager.data.RouterForm
import com.obvotec.mikrotikmanager.data.RouterFormErrors
import com.obvotec.mikrotikmanager.data.RouterRepository
import com.obvotec.mikrotikmanager.data.RouterSettings
import com.obvotec.mikrotikmanager.data.RouterUpdate
import com.obvotec.mikrotikmanager.data.routeros.ConnectionParams
import com.obvotec.mikrotikmanager.data.routeros.EndpointTestResult
import com.obvotec.mikrotikmanager.data.routeros.RosError
import com.obvotec.mikrotikmanager.data.routeros.RosResult
import com.obvotec.mikrotikmanager.data.routeros.RouterConnections
import com.obvotec.mikrotikmanager.data.routeros.RouterIdentity
import com.obvotec.mikrotikmanager.data.routeros.displayModel
import com.obvotec.mikrotikmanager.data.routeros.localEndpoint
import com.obvotec.mikrotikmanager.data.routeros.userMessage
import com.obvotec.mikrotikmanager.data.toNewRouter
import com.obvotec.mikrotikmanager.data.validate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Shown in the editor after a security change voided the [pin][AddRouterUiState.pinNote]. */
internal const val PIN_CLEARED_NOTE =
    "The pinned certificate will be cleared because the host or security settings changed. " +
        "It’s pinned again on the next connection."

/** Backs the add/edit router screen. */
internal class AddRouterViewModel(
    private val repository: RouterRepository,
    private val connections: RouterConnections,
    private val routerId: String? = null,
) : ViewModel() {
    /**
     * A non-null routerId starts the screen in edit mode with loading set. test() and save()
     * return early until load() clears loading.
     */
    private val _state = MutableStateFlow(AddRouterUiState(editing = routerId != null, loading = routerId != null))
    val state: StateFlow<AddRouterUiState> = _state.asStateFlow()

    /**
     * Stored settings of the router being edited; stays null when adding or when loading failed.
     * The pin rules and the update path read it.
     */
    private var original: RouterSettings? = null
    /**
     * Identity from the last successful probe. edit() resets it whenever a connection field
     * changes, so save() sees it only while the form still matches what was tested.
     */
    private var tested: RouterIdentity? = null
    /**
     * Kept so a connection edit can cancel a probe that is still running, which would otherwise
     * write a stale result.
     */
    private var testJob: Job? = null

    init {
        if (routerId != null) viewModelScope.launch { load(routerId) }
    }

    private suspend fun load(id: String) {
        // Any exception from the lookup becomes null, so a failed read and a missing router both
        // show the same message.
        val settings = runCatching { repository.settings(id) }.getOrNull()
        original = settings
        _state.update { s ->
            if (settings == null) {
                s.copy(loading = false, saveError = "This router no longer exists.")
            } else {
                s.copy(
                    loading = false,
                    form = RouterForm(
                        name = settings.name,
                        host = settings.host,
                        port = settings.port.toString(),
                        username = settings.username,
                        password = "", // never shown; blank = keep stored
                        useHttps = settings.useHttps,
                        trustSelfSigned = settings.trustSelfSigned,
                        localHost = settings.localHost.orEmpty(),
                    ),
                )
            }
        }
    }

    /**
     * Renaming does not touch the connection, so an earlier test result and tested identity
     * survive it.
     */
    fun onName(v: String) = edit(nameChanged = true, affectsConnection = false) { it.copy(name = v) }
    fun onHost(v: String) = edit(hostChanged = true) { it.copy(host = v) }
    /**
     * Keeps digits only and at most five of them; for example "80a80" becomes "8080" and "123456"
     * becomes "12345".
     */
    fun onPort(v: String) = edit(portChanged = true) { it.copy(port = v.filter(Char::isDigit).take(5)) }
    fun onLocalHost(v: String) = edit(localHostChanged = true) { it.copy(localHost = v) }
    fun onUsername(v: String) = edit { it.copy(username = v) }

    fun onPassword(v: String) = edit { it.copy(password = v) }

    /**
     * Flips the default port only when it is still the default: "80" becomes "443" when HTTPS is
     * turned on, "443" becomes "80" when it is turned off, and a port such as "8080" is left
     * alone.
     */
    fun onHttps(v: Boolean) = edit { f -> f.copy(useHttps = v, port = if (v && f.port == "80") "443" else if (!v && f.port == "443") "80" else f.port) }

    fun onTrustSelfSigned(v: Boolean) = edit { it.copy(trustSelfSigned = v) }

    private fun edit(
        hostChanged: Boolean = false,
        portChanged: Boolean = false,
        localHostChanged: Boolean = false,
        nameChanged: Boolean = false,
        affectsConnection: Boolean = true,
        f: (RouterForm) -> RouterForm,
    ) {
        // Cancelling here and resetting the state below both happen for connection fields, so a
        // finished or in-flight probe never applies to the edited form.
        if (affectsConnection) {
            testJob?.cancel()
            tested = null
        }

        // Every edit also clears saveError, and it recomputes pinNote from the new form so the
        // note appears or disappears as the fields change.
        _state.update { s ->
            val form = f(s.form)
            s.copy(
                form = form,
                // Editing a field clears its stale error.
                errors = s.errors.copy(
                    name = if (nameChanged) null else s.errors.name,
                    host = if (hostChanged) null else s.errors.host,
                    port = if (portChanged) null else s.errors.port,
                    localHost = if (localHostChanged) null else s.errors.localHost,
                ),
                test = if (affectsConnection) TestState.Idle else s.test,
                testMessage = if (affectsConnection) null else s.testMessage,
                saveError = null,
                pinNote = if (pinWillBeCleared(form)) {
                    PIN_CLEARED_NOTE
                } else {
                    null
                },
            )
        }
    }

    /** The pin ties to a specific endpoint; changing what it points at invalidates it. */
    private fun pinWillBeCleared(form: RouterForm): Boolean {
        // Adding a router, or editing before settings are loaded, has no original, so there is
        // nothing to clear.
        val was = original ?: return false
        if (was.pinnedCertSha256 == null) return false
        // Only the host (trimmed, case-insensitive), useHttps and trustSelfSigned void the pin;
        // changing the port or the local host keeps it.
        return !form.host.trim().equals(was.host, ignoreCase = true) ||
            form.useHttps != was.useHttps ||
            form.trustSelfSigned != was.trustSelfSigned
    }

    /** Probes the router so we can show the model/version and fill in device info. */
    fun test() {
        val s = _state.value
        // Ignores repeated taps while a probe runs, and ignores taps before the loaded settings
        // exist.
        if (s.test == TestState.Testing || s.loading) return
        val errors = s.form.validate()
        // Only the connection-related errors block a test and are shown; errors in fields such as
        // the name wait for save().
        if (errors.host != null || errors.port != null || errors.localHost != null) {
            _state.update { it.copy(errors = it.errors.copy(host = errors.host, port = errors.port, localHost = errors.localHost)) }
            return
        }
        val form = s.form
        _state.update { it.copy(test = TestState.Testing, testMessage = null) }
        testJob = viewModelScope.launch {
            // In edit mode a blank password field means the stored password is used for the probe;
            // if it cannot be read, an empty password is sent.
            val password = if (routerId != null && form.password.isEmpty()) {
                runCatching { repository.password(routerId) }.getOrNull().orEmpty()
            } else {
                form.password
            }
            val host = form.host.trim()
            // This line runs only after validate() reported no port error.
            val port = form.port.trim().toInt()
            val user = form.username.trim()
            // Passes the stored pin only while the form still points at the pinned endpoint;
            // otherwise the probe runs without one.
            val existingPin =
                original?.pinnedCertSha256?.takeIf { !pinWillBeCleared(form) }
            val localHost = form.localHost.trim().ifEmpty { null }
            val params = ConnectionParams(
                host, port, user, password, form.useHttps,
                form.trustSelfSigned, existingPin, localHost,
            )
            // Returns a separate result for the public endpoint and for the local endpoint when
            // one is configured; describe() merges them into one identity and message.
            val result = connections.testEndpoints(params)
            val outcome = describe(params, result)
            // A failed probe stores null here, so save() then records no model, version or
            // fingerprint.
            tested = outcome.identity
            _state.update {
                it.copy(test = if (outcome.identity != null) TestState.Connected else TestState.Failed, testMessage = outcome.message)
            }
        }
    }

    /**
     * Keeps the version text before any " (" suffix; for example "7.14 (stable)" is shown as
     * "RouterOS 7.14".
     */
    private fun describeConnected(identity: RouterIdentity) = "Connected · ${identity.displayModel()} · RouterOS ${identity.version.substringBefore(" (").trim()}"

    private fun describeText(e: RosError, params: ConnectionParams) = e.userMessage(params.host, params.port, params.useHttps)

    /** Words the test result according to which address reached the router. */
    private fun describe(params: ConnectionParams, result: EndpointTestResult): TestOutcome {
        val pub = result.public
        val loc = params.localEndpoint()
        val local = result.local
        // Without a configured local endpoint or a local result, the public result alone decides
        // the outcome.
        if (loc == null || local == null) {
            return when (pub) {
                is RosResult.Ok -> TestOutcome(pub.value, describeConnected(pub.value))
                is RosResult.Err -> TestOutcome(null, describeText(pub.error, params))
            }
        }
        return when {
            local is RosResult.Ok && pub is RosResult.Ok -> {
                // Same router? Compare certificate fingerprints when both sides reported one.
                val localSha = local.value.certificateSha256
                val publicSha = pub.value.certificateSha256
                // When both endpoints report a fingerprint and they differ, the two addresses may
                // lead to different routers, so the test fails even though both connected.
                if (params.useHttps && params.trustSelfSigned && localSha != null && publicSha != null && localSha != publicSha) {
                    TestOutcome(
                        null,
                        "The local and public addresses present different certificates. Check that both lead to the same router.",
                    )
                } else {
                    TestOutcome(local.value, describeConnected(local.value) + " · via local address (public also works)")
                }
            }

            // Local success with a public failure; the cast is safe because the first branch
            // already covers pub being Ok.
            local is RosResult.Ok -> TestOutcome(
                local.value,
                describeConnected(local.value) + " · via local address " + describeOtherFailed("public", (pub as RosResult.Err).error, params),
            )

            // Public success with a local failure; the failure text uses the local endpoint's
            // parameters.
            pub is RosResult.Ok -> TestOutcome(
                pub.value,
                describeConnected(pub.value) + " · via public address " + describeOtherFailed("local", (local as RosResult.Err).error, loc),
            )

            else -> {
                // Nothing works: if only the public address is unreachable, the local failure says more
                val localError = (local as RosResult.Err).error
                val publicError = (pub as RosResult.Err).error
                // Example: the public address times out as Unreachable and the local address
                // rejects the login, so the login error is shown for the local endpoint.
                if (publicError is RosError.Unreachable && localError !is RosError.Unreachable) {
                    TestOutcome(null, describeText(localError, loc))
                } else {
                    TestOutcome(null, describeText(publicError, params))
                }
            }
        }
    }

    /**
     * Produces, for example, "(public not reachable from here)". The trailing period of other
     * messages is removed so the text fits inside the parentheses.
     */
    private fun describeOtherFailed(
        which: String,
        e: RosError,
        params: ConnectionParams,
    ): String = if (e is RosError.Unreachable) {
        "($which not reachable from here)"
    } else {
        "($which address failed: ${describeText(e, params).trimEnd('.')})"
    }

    /** A probe's outcome; [identity] is null when the router wasn't reached. */
    private class TestOutcome(
        val identity: RouterIdentity?,
        val message: String,
    )

    /**
     * Validates every field; errors are stored for display and nothing is saved until they are
     * fixed.
     */
    fun save() {
        val s = _state.value
        if (s.saving || s.loading) return
        val errors = s.form.validate()
        if (!errors.isValid) {
            _state.update { it.copy(errors = errors) }
            return
        }

        // Only pin the tested certificate when self-signed certificates are trusted
        val tested = tested
        /**
         * The tested field is copied to a local value so later edits that reset it cannot change
         * what this save records.
         */
        val trustedSha =
            if (s.form.useHttps && s.form.trustSelfSigned) tested?.certificateSha256 else null

        _state.update { it.copy(saving = true, saveError = null, errors = RouterFormErrors()) }
        viewModelScope.launch {
            runCatching {
                if (routerId == null) {
                    // When adding, the probed fingerprint, model and version are stored only if a
                    // probe succeeded on the current form.
                    var router = s.form.toNewRouter()
                    if (tested != null) {
                        router = router.copy(
                            pinnedCertSha256 = trustedSha,
                            model = tested.displayModel(),
                            version = tested.version,
                        )
                    }
                    repository.add(router)
                } else {
                    val was = original ?: error("This router no longer exists.")
                    // A voided pin is replaced with the new fingerprint, or with null when none
                    // applies. A router with no pin gets one from a trusted probe. Otherwise the
                    // stored pin is kept.
                    val pinChange = when {
                        pinWillBeCleared(s.form) -> PinChange.Replace(trustedSha)
                        was.pinnedCertSha256 == null && trustedSha != null -> PinChange.Replace(trustedSha)
                        else -> PinChange.Keep
                    }
                    val router = s.form.toNewRouter()
                    val updated = repository.update(
                        routerId,
                        RouterUpdate(
                            name = router.name,
                            host = router.host,
                            port = router.port,
                            username = router.username,
                            password = s.form.password.ifEmpty { null }, // blank = keep stored
                            useHttps = router.useHttps,
                            trustSelfSigned = router.trustSelfSigned,
                            localHost = router.localHost,
                            pin = pinChange,
                            model = tested?.displayModel(),
                            version = tested?.version,
                        ),
                    )
                    // error() above and check() here throw inside runCatching, so a router that
                    // disappeared ends up in saveError rather than crashing.
                    check(updated) { "This router no longer exists." }
                }
            }
                .onSuccess { _state.update { it.copy(saving = false, saved = true) } }
                .onFailure { e -> _state.update { it.copy(saving = false, saveError = "Couldn’t save the router: ${e.message ?: "unknown error"}") } }
        }
    }

    /** Opens the confirmation. No-op when adding. */
    fun requestDelete() {
        // Only an existing router can be deleted, so the dialog is never raised while adding.
        if (routerId != null) _state.update { it.copy(confirmDelete = true) }
    }

    fun dismissDelete() {
        _state.update { it.copy(confirmDelete = false) }
    }

    /** Deletes the router; the deleted flag flips on success. */
    fun delete() {
        // Does nothing while adding or while a delete is already running.
        val id = routerId ?: return
        if (_state.value.deleting) return
        _state.update { it.copy(deleting = true, confirmDelete = false, saveError = null) }
        viewModelScope.launch {
            val deleted = runCatching { repository.delete(id) }
            // Cached connection state is dropped only after the repository delete succeeds.
            if (deleted.isSuccess) connections.forget(id)
            _state.update {
                if (deleted.isSuccess) {
                    it.copy(deleting = false, deleted = true)
                } else {
                    it.copy(
                        deleting = false,
                        saveError = "Couldn’t delete the router: ${deleted.exceptionOrNull()?.message ?: "unknown error"}",
                    )
                }
            }
        }
    }

    /** Clears the completion flags once navigation has handled them. */
    fun onNavigated() {
        // Clears the flags the screen acts on, so reading the same state again does not repeat the
        // navigation.
        _state.update { it.copy(saved = false, deleted = false) }
    }
}
