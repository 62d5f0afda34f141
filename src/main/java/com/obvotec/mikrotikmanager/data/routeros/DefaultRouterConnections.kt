package com.obvotec.mikrotikmanager.data.routeros

import com.obvotec.mikrotikmanager.data.Router
import com.obvotec.mikrotikmanager.data.RouterConnectionInfo
import com.obvotec.mikrotikmanager.data.RouterRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Maps a saved router's connection info onto [ConnectionParams]; the TLS hostname and connect
 * timeout keep their defaults.
 */
fun RouterConnectionInfo.toParams(): ConnectionParams = ConnectionParams(
    host = host,
    port = port,
    username = username,
    password = password,
    useHttps = useHttps,
    trustSelfSigned = trustSelfSigned,
    pinnedCertSha256 = pinnedCertSha256,
    localHost = localHost,
)

/**
 * Concrete [RouterConnections]: client wiring (local-first / public-fallback),
 * the selected-router stream, and the background refresh lifecycle, all reading
 * through the [RouterRepository] port. No Android dependencies.
 */
class DefaultRouterConnections(
    private val repository: RouterRepository,
    private val selectionStore: SelectedRouterStore,
    private val scope: CoroutineScope,
    /** The endpoint-success memory the failover clients record into / remember from. */
    val endpointMemory: EndpointMemory = EndpointMemory(),
    private val clientFactory: (ConnectionParams) -> RouterOsClient = {
        OkHttpRouterOsClient(it)
    },
) : RouterConnections {

    /** Explicit selection made in this session; `null` = fall back to the durable store, then the first router. */
    private val localSelection = MutableStateFlow<String?>(null)

    private val refreshLock = Mutex()

    override val selected: StateFlow<Router?> = combine(
        repository.routers,
        selectionStore.selectedRouterId,
        localSelection,
    ) { list, storeId, localId ->
        val id = localId ?: storeId
        // An unknown or null id falls back to the first router. An empty list yields null.
        list.firstOrNull { it.id == id } ?: list.firstOrNull()
    }.stateIn(scope, SharingStarted.Eagerly, null)

    override val activeEndpoints: StateFlow<Map<String, RouterEndpoint>>
        get() = endpointMemory.active

    fun onNetworkChanged() {
        // Clears the remembered working endpoints.
        endpointMemory.clear()
    }

    override fun forget(routerId: String) {
        endpointMemory.forget(routerId)
        // Only a session selection pointing at the forgotten router is cleared, so the stored
        // choice or the first router takes over.
        if (localSelection.value == routerId) localSelection.value = null
        scope.launch { if (selectionStore.selectedRouterId.first() == routerId) selectionStore.setSelectedRouterId(null) }
    }

    /** Local-first / public-fallback client; a pure public endpoint gets no fallback. */
    private fun buildClient(routerId: String, params: ConnectionParams): RouterOsClient {
        val localParams = params.localEndpoint()
            ?: return clientFactory(params.publicEndpoint())
        val publicParams = params.publicEndpoint()
        val key = "${localParams.host}:${localParams.port}|${publicParams.host}:${publicParams.port}"
        return FailoverRouterOsClient(
            routerId = routerId,
            key = key,
            local = clientFactory(localParams), // failover to the public endpoint when it's unreachable
            `public` = clientFactory(publicParams),
            memory = endpointMemory,
        )
    }

    override fun select(routerId: String) {
        localSelection.value = routerId
        scope.launch { selectionStore.setSelectedRouterId(routerId) }
    }

    override suspend fun client(routerId: String): RouterOsClient {
        val info = repository.connectionInfo(routerId)
            ?: return FailingRouterOsClient(RosError.Unknown("Router not found"))
        return buildClient(routerId, info.toParams())
    }

    override suspend fun test(params: ConnectionParams): RosResult<RouterIdentity> =
        clientFactory(params.publicEndpoint()).identity()

    override suspend fun refreshAll() {
        // Serialises overlapping refreshAll calls, so a second call waits instead of probing every
        // router twice at once.
        refreshLock.withLock {
            val list = repository.routers.first()
            // All routers are probed in parallel. coroutineScope returns only after every refresh
            // finishes.
            coroutineScope { list.map { async { refresh(it.id) } }.awaitAll() }
        }
    }

    /** One router: success → model/version/uptime, failure → offline. */
    internal suspend fun refresh(id: String) {
        try {
            val info = repository.connectionInfo(id) ?: return
            val client = buildClient(id, info.toParams())

            when (val ident = client.identity()) {
                is RosResult.Ok -> {
                    // A failed resource call still counts as online; only the uptime becomes
                    // empty.
                    val uptime = (client.resource() as? RosResult.Ok)?.value?.uptime.orEmpty()
                    repository.markOnline(id, ident.value.displayModel(), ident.value.version, uptime)
                    // TOFU: record the cert of a self-signed HTTPS router the first time it's seen.
                    if (info.useHttps && info.trustSelfSigned && info.pinnedCertSha256 == null) {
                        ident.value.certificateSha256?.let { repository.pinCertificateIfUnpinned(id, it) }
                    }
                }
                is RosResult.Err -> repository.markOffline(id)
            }
        } catch (ce: CancellationException) {
            // Cancellation must propagate. Otherwise the generic catch below would swallow it and
            // mark a healthy router offline.
            throw ce
        } catch (e: Exception) {
            // runCatching keeps a failing markOffline from escaping. Inside refreshAll's
            // coroutineScope, an escaping exception would cancel every sibling refresh.
            runCatching { repository.markOffline(id) }
        }
    }
}
