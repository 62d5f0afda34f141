/*
 * Reads every row under a RouterOS menu path with a GET, turning each returned JSON object into a
 * map of its primitive values as strings. The path must match READ_PATH before any request is
 * sent, and ioBlock maps thrown I/O or runtime failures into a RosResult.
 */
package com.obvotec.mikrotikmanager.data.routeros

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Keeps only the entries whose value is a non-null primitive, as strings.
private fun JsonObject.toStringMap(): Map<String, String> =
    entries.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }.toMap()

internal suspend fun printRows(
    client: OkHttpRouterOsClient,
    path: String,
): RosResult<List<Map<String, String>>> = ioBlock {
    // A non-matching path returns an error without contacting the router.
    if (!READ_PATH.matches(path)) {
        return@ioBlock RosResult.Err(RosError.Unknown("Invalid menu path: $path"))
    }
    when (val outcome = client.request("GET", path).value) {
        is OkHttpRouterOsClient.Outcome.Fail -> RosResult.Err(outcome.error)
        is OkHttpRouterOsClient.Outcome.Ok -> {
            val json = outcome.json
            if (json is JsonArray) {
                // Non-object elements are dropped, and each row keeps only non-null primitives, so
                // {"name":"a","x":null} becomes {name=a}.
                RosResult.Ok(json.mapNotNull { (it as? JsonObject)?.toStringMap() })
            } else if (json is JsonObject) {
                // A single object is one row; an empty object means no rows.
                RosResult.Ok(if (json.isEmpty()) emptyList() else listOf(json.toStringMap()))
            } else {
                RosResult.Err(RosError.Unknown("Unexpected response from router"))
            }
        }
    }
}
