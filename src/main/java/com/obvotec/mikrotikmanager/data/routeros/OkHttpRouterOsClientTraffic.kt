package com.obvotec.mikrotikmanager.data.routeros

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reads the current rx/tx bits per second of the given interfaces with a one-shot
 * `interface/monitor-traffic` call. An empty list asks nothing and returns no readings.
 */
internal suspend fun OkHttpRouterOsClient.traffic(interfaces: List<String>): RosResult<List<InterfaceTraffic>> {
    // An empty list returns before any request is made.
    if (interfaces.isEmpty()) return RosResult.Ok(emptyList())
    val body = buildJsonObject {
        // Several interfaces go as one comma-separated value, e.g. ether1 and ether2 become
        // "ether1,ether2".
        put("interface", interfaces.joinToString(","))
        // The empty `once` value makes this a single reading instead of a continuous monitor.
        put("once", "")
    }
    // Array entries that are not objects are dropped. A missing name becomes "", and a missing or
    // non-numeric rate becomes 0.
    return when (val o = request("POST", "interface/monitor-traffic", body = body).value) {
        is OkHttpRouterOsClient.Outcome.Fail -> RosResult.Err(o.error)
        is OkHttpRouterOsClient.Outcome.Ok -> when (val r = o.json) {
            is JsonArray -> RosResult.Ok(r.mapNotNull { e ->
                (e as? JsonObject)?.let { InterfaceTraffic(it.str("name") ?: "", it.trimmedLong("rx-bits-per-second") ?: 0, it.trimmedLong("tx-bits-per-second") ?: 0) }
            })
            // A lone object is a single interface's reading; an empty object yields no readings.
            // Anything else is reported as an error.
            is JsonObject -> RosResult.Ok(if (r.isEmpty()) emptyList() else listOf(InterfaceTraffic(r.str("name") ?: "", r.trimmedLong("rx-bits-per-second") ?: 0, r.trimmedLong("tx-bits-per-second") ?: 0)))
            else -> RosResult.Err(RosError.Unknown("Unexpected response from router"))
        }
    }
}
