package com.obvotec.mikrotikmanager.data.routeros

// Issues a DELETE to remove a row by its RouterOS `.id` (e.g. `*10`) under any
// READ_PATH-allow-listed menu path.
internal suspend fun removeRow(
    client: OkHttpRouterOsClient,
    path: String,
    id: String,
): RosResult<Unit> = ioBlock {
    if (!READ_PATH.matches(path)) {
        return@ioBlock RosResult.Err(RosError.Unknown("Invalid menu path: $path"))
    }
    // The id is passed through unchanged, and the path has already passed the allow-list.
    client.unit(client.request("DELETE", path, id))
}
