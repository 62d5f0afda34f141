package com.obvotec.mikrotikmanager.data.routeros

// There is no "disconnect" verb over JSON REST. A running hotspot/PPP session is the
// router's own row under a well-known menu, so removing that row is the disconnect:
// a DELETE on `ip/hotspot/active/<id>` (hotspot) or `ppp/active/<id>` (PPP).
internal suspend fun disconnectSession(
    client: OkHttpRouterOsClient,
    session: ActiveSession,
): RosResult<Unit> = ioBlock {
    val path = when (session.kind) {
        SessionKind.Hotspot -> "ip/hotspot/active"
        SessionKind.Ppp -> "ppp/active"
    }
    // The path is one of two fixed menus chosen by session kind, so unlike removeRow it isn't
    // checked against READ_PATH.
    val result = client.request(
        method = "DELETE",
        path = path,
        id = session.id,
    )
    client.unit(result)
}
