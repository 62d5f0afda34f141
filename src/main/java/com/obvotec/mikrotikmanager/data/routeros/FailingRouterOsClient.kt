/*
 * Every override returns one Err holding the error given at construction. Callers then get that
 * failure through their usual RosResult handling, with no network access and no exception.
 */
package com.obvotec.mikrotikmanager.data.routeros

/**
 * A [RouterOsClient] whose own methods all return [RosResult.Err] with a fixed [RosError].
 */
class FailingRouterOsClient(private val error: RosError) : RouterOsClient {
    /**
     * Built once, so each call returns the same object rather than a new Err.
     */
    private val err = RosResult.Err(error)

    override suspend fun identity() = err
    override suspend fun resource() = err
    override suspend fun interfaces() = err
    override suspend fun traffic(interfaces: List<String>) = err
    override suspend fun activeSessions(kind: SessionKind) = err
    override suspend fun disconnect(session: ActiveSession) = err
    override suspend fun firewallRules(table: FirewallTable) = err
    override suspend fun setRuleDisabled(table: FirewallTable, id: String, disabled: Boolean) = err
    override suspend fun dhcpLeases() = err
    override suspend fun makeLeaseStatic(id: String) = err
    /**
     * Calls that would change the router, such as execute and reboot, also do nothing here and
     * just return err.
     */
    override suspend fun execute(command: String) = err
    override suspend fun files() = err
    override suspend fun createBackup(name: String) = err
    override suspend fun reboot() = err
}
