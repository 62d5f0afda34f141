package com.obvotec.mikrotikmanager.data.routeros

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Creates a row under any READ_PATH-allow-listed menu path with a PUT whose body
// is a JSON object of the given fields as string values.
internal suspend fun addRow(
    client: OkHttpRouterOsClient,
    path: String,
    fields: Map<String, String>,
): RosResult<Unit> = ioBlock {
    // The path is checked before any request, so a path outside READ_PATH never reaches the
    // router.
    if (!READ_PATH.matches(path)) {
        return@ioBlock RosResult.Err(RosError.Unknown("Invalid menu path: $path"))
    }
    // Every value is sent as a JSON string, including numbers and flags.
    val result = client.request(
        method = "PUT",
        path = path,
        body = JsonObject(fields.mapValues { JsonPrimitive(it.value) }),
    )
    client.unit(result)
}
