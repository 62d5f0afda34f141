package com.obvotec.mikrotikmanager.data.routeros

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * How a router was last reachable, remembered per saved-router id so we don't re-probe both
 * endpoints on every request forever.
 *
 * The LAN endpoint is never remembered as a *failure* for good. When the LAN endpoint failed we
 * try the public endpoint first, and after [reprobeLocalAfterMs] take the LAN endpoint first
 * again. Public failures are not remembered.
 */
class EndpointMemory(
    private val clock: () -> Long = { System.currentTimeMillis() },
    @Volatile var reprobeLocalAfterMs: Long = 60_000L,
) {
    private val entries = ConcurrentHashMap<String, Entry>()

    private data class Entry(
        /** Only trust the memory while the addresses behind it are the ones we stored. */
        val key: String,
        /** When the LAN endpoint last failed; null if it hasn't. */
        val localFailedAt: Long?,
    )

    /** Order to try the two endpoints in, freshest knowledge first. */
    fun order(routerId: String, key: String): List<RouterEndpoint> {
        // An entry stored under another key is ignored, so changed addresses start again with the
        // LAN endpoint first.
        val entry = entries[routerId]?.takeIf { it.key == key }
        val localFailedAt = entry?.localFailedAt
        // With the default 60_000 ms, a LAN failure at 1_000 puts Public first until 61_000, then
        // Local first again.
        val retryLocalFirst = localFailedAt != null &&
            clock() - localFailedAt >= reprobeLocalAfterMs

        return if (localFailedAt == null || retryLocalFirst) {
            listOf(RouterEndpoint.Local, RouterEndpoint.Public)
        } else {
            listOf(RouterEndpoint.Public, RouterEndpoint.Local)
        }
    }

    // A public answer keeps any remembered LAN failure, so Public stays first until the reprobe
    // window passes.
    fun reached(routerId: String, key: String, endpoint: RouterEndpoint) {
        // A LAN answer clears any remembered LAN failure.
        if (endpoint == RouterEndpoint.Local) {
            entries[routerId] = Entry(key, localFailedAt = null)
        }
        // Returning the unchanged map avoids building a new one when the endpoint is already
        // recorded.
        _active.update { current ->
            if (current[routerId] == endpoint) {
                current
            } else {
                current + (routerId to endpoint)
            }
        }
    }

    fun connectFailed(routerId: String, key: String, endpoint: RouterEndpoint) {
        // The public endpoint is not remembered as failing; see the class doc.
        if (endpoint == RouterEndpoint.Local) {
            // Each LAN failure overwrites the stored time, restarting the reprobe window.
            entries[routerId] = Entry(key, localFailedAt = clock())
        }
    }

    fun forget(routerId: String) {
        entries.remove(routerId)
        _active.update { it - routerId }
    }

    fun clear() {
        entries.clear()
        _active.value = emptyMap()
    }

    private val _active = MutableStateFlow<Map<String, RouterEndpoint>>(emptyMap())

    /**
     * Which endpoint each router last answered on, per saved-router id. Empty until something
     * has connected.
     */
    val active: StateFlow<Map<String, RouterEndpoint>> = _active.asStateFlow()
}
