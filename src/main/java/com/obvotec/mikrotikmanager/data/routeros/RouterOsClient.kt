package com.obvotec.mikrotikmanager.data.routeros

/**
 * Operations the app performs on a single router. Implementations back this
 * with a concrete transport.
 */
interface RouterOsClient {
    suspend fun identity(): RosResult<RouterIdentity>

    suspend fun resource(): RosResult<SystemResource>

    suspend fun interfaces(): RosResult<List<NetInterface>>

    /**
     * The table is passed again to setRuleDisabled together with a rule id from this list.
     */
    suspend fun firewallRules(table: FirewallTable): RosResult<List<FirewallRule>>

    /** Disables ([disabled] = true) or re-enables the rule [id] in [table]. */
    suspend fun setRuleDisabled(
        table: FirewallTable,
        id: String,
        disabled: Boolean,
    ): RosResult<Unit>

    /** Traffic figures for the named [interfaces]. */
    suspend fun traffic(interfaces: List<String>): RosResult<List<InterfaceTraffic>>

    suspend fun files(): RosResult<List<RouterFile>>

    suspend fun dhcpLeases(): RosResult<List<DhcpLease>>

    suspend fun activeSessions(kind: SessionKind): RosResult<List<ActiveSession>>

    suspend fun disconnect(session: ActiveSession): RosResult<Unit>

    suspend fun reboot(): RosResult<Unit>

    suspend fun createBackup(name: String): RosResult<Unit>

    /** Runs [command] on the router and returns its output. */
    suspend fun execute(command: String): RosResult<String>

    /** Optional generic add/remove on a menu [path]; the defaults report them as unsupported. */
    suspend fun add(path: String, fields: Map<String, String>): RosResult<Unit> =
        RosResult.Err(RosError.Unknown("add is not supported by this client"))
    /**
     * As with add, the default returns RosError.Unknown instead of throwing, so callers must check
     * the result to find an unsupported client.
     */
    suspend fun remove(path: String, id: String): RosResult<Unit> =
        RosResult.Err(RosError.Unknown("remove is not supported by this client"))

    /**
     * Reads a raw listing at [path], returning each reply row as a flat field
     * map. The default reports it as unsupported.
     */
    suspend fun print(path: String): RosResult<List<Map<String, String>>> =
        RosResult.Err(RosError.Unknown("print is not supported by this client"))

    /** Turns the lease [id] into a static one. */
    suspend fun makeLeaseStatic(id: String): RosResult<Unit>
}
