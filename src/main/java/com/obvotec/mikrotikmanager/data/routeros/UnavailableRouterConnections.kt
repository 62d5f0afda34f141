/*
 * Implements RouterConnections without any working connection: selection stays null, requesting a
 * client throws, connection tests return an error result, and select and refreshAll return without
 * doing anything.
 */
package com.obvotec.mikrotikmanager.data.routeros

import com.obvotec.mikrotikmanager.data.Router
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Placeholder used until [RouterConnections] is wired. */
object UnavailableRouterConnections : RouterConnections {
    override val selected: StateFlow<Router?> = MutableStateFlow(null)

    override suspend fun client(routerId: String): RouterOsClient {
        // error throws IllegalStateException, so callers get an exception instead of a RosResult.
        error("RouterOS connection layer not registered")
    }

    override suspend fun test(params: ConnectionParams): RosResult<RouterIdentity> =
        RosResult.Err(RosError.Unknown("not implemented"))

    override fun select(routerId: String) = Unit

    override suspend fun refreshAll() = Unit
}
