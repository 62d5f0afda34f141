package com.obvotec.mikrotikmanager.data.routeros

/**
 * Wraps the local & public clients for ONE router and fails over between
 * them.
 *
 * - Only a *connect-phase* failure (see [isConnectPhase]) moves on to the
 *   next endpoint, and it is recorded in [EndpointMemory].
 * - Anything else is returned as-is and the endpoint is recorded as reached,
 *   so a destructive op is never retried on the other endpoint after a
 *   mid-request failure.
 *
 * If every endpoint failed to connect, the PUBLIC failure is returned.
 */
class FailoverRouterOsClient(
    private val routerId: String,
    private val key: String,
    private val local: RouterOsClient,
    private val `public`: RouterOsClient,
    private val memory: EndpointMemory,
) : RouterOsClient {

    /**
     * The block may run once per endpoint, but again only after a connect-phase failure.
     */
    private suspend fun <T> call(block: suspend (RouterOsClient) -> RosResult<T>): RosResult<T> {
        var lastConnectFailure: RosResult.Err? = null
        for (endpoint in memory.order(routerId, key)) {
            // Any endpoint other than Local maps to the public client.
            val client = if (endpoint == RouterEndpoint.Local) local else `public`
            val result = block(client)
            if (result is RosResult.Err && result.error.isConnectPhase()) {
                memory.connectFailed(routerId, key, endpoint)
                // Prefer the PUBLIC failure for the final result.
                if (lastConnectFailure == null || endpoint == RouterEndpoint.Public) {
                    // With order Local then Public, the Public failure replaces the Local one.
                    // With Public first, the later Local failure is not kept.
                    lastConnectFailure = result
                }
                continue
            }
            // A mid-request error also lands here: the endpoint connected, so it is marked reached
            // and the error is returned untried elsewhere.
            memory.reached(routerId, key, endpoint)
            return result
        }
        // An empty order from memory.order leaves this null, so the !! throws; every loop pass
        // that gets here has set it.
        return lastConnectFailure!!
    }

    override suspend fun identity() = call { it.identity() }
    override suspend fun resource() = call { it.resource() }
    override suspend fun interfaces() = call { it.interfaces() }
    override suspend fun traffic(interfaces: List<String>) = call { it.traffic(interfaces) }
    override suspend fun activeSessions(kind: SessionKind) = call { it.activeSessions(kind) }
    override suspend fun disconnect(session: ActiveSession) = call { it.disconnect(session) }
    override suspend fun firewallRules(table: FirewallTable) = call { it.firewallRules(table) }
    override suspend fun setRuleDisabled(table: FirewallTable, id: String, disabled: Boolean) =
        call { it.setRuleDisabled(table, id, disabled) }
    override suspend fun dhcpLeases() = call { it.dhcpLeases() }
    override suspend fun makeLeaseStatic(id: String) = call { it.makeLeaseStatic(id) }
    override suspend fun execute(command: String) = call { it.execute(command) }
    override suspend fun files() = call { it.files() }
    override suspend fun createBackup(name: String) = call { it.createBackup(name) }
    override suspend fun reboot() = call { it.reboot() }
    override suspend fun print(path: String) = call { it.print(path) }
    override suspend fun add(path: String, fields: Map<String, String>) = call { it.add(path, fields) }
    override suspend fun remove(path: String, id: String) = call { it.remove(path, id) }
}
