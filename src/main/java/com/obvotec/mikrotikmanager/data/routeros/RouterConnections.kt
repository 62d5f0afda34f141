package com.obvotec.mikrotikmanager.data.routeros

import com.obvotec.mikrotikmanager.data.Router
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * App-facing contract for reaching routers: which router is selected, which
 * endpoint (local vs public) is used, and access to a client per router.
 */
interface RouterConnections {
    /**
     * Null while no router is selected.
     */
    val selected: StateFlow<Router?>

    /** Endpoint in use per router id; empty unless an implementation tracks it. */
    val activeEndpoints: StateFlow<Map<String, RouterEndpoint>>
        get() = NoActiveEndpoints

    fun select(routerId: String)

    /** Connects with [params] and reports the router's identity. */
    suspend fun test(params: ConnectionParams): RosResult<RouterIdentity>

    /**
     * Tests the public endpoint and, when [params] has a local one, the local
     * endpoint as well. The local probe runs concurrently with the public one.
     */
    suspend fun testEndpoints(params: ConnectionParams): EndpointTestResult = coroutineScope {
        // The local probe is launched first so it overlaps the public test; nothing is launched
        // when params has no local endpoint.
        val localDeferred = params.localEndpoint()?.let { local ->
            async { test(local) }
        }
        val public = test(params.publicEndpoint())
        // The local result is awaited only after the public test returns. Inside coroutineScope,
        // an exception in either test cancels the other.
        EndpointTestResult(public = public, local = localDeferred?.await())
    }

    /** Refreshes the state of all routers. */
    suspend fun refreshAll()

    /** Drops any state kept for a removed router; does nothing by default. */
    fun forget(routerId: String) {}

    /** Client for the router with [routerId]. */
    suspend fun client(routerId: String): RouterOsClient
}
