package com.obvotec.mikrotikmanager.data.routeros

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

private fun str(obj: JsonObject, key: String): String? = obj.str(key)
private fun long(obj: JsonObject, key: String): Long? = obj.long(key)

// Lists the running sessions of the given kind. A non-object element in an array
// response is skipped; a response that is neither an array nor an object is an error.
internal suspend fun activeSessionsBlock(
    client: OkHttpRouterOsClient,
    kind: SessionKind,
): RosResult<List<ActiveSession>> =
    ioBlock {
        // These are the same menus disconnectBlock deletes from, so an id listed here can be
        // passed straight to it.
        val path = when (kind) {
            SessionKind.Hotspot -> "ip/hotspot/active"
            SessionKind.Ppp -> "ppp/active"
        }
        // If this kind doesn't exist on the router (hotspot/PPP not configured) the
        // device answers 400/404 rather than an empty list. Treat that as "no
        // sessions" so the screen shows an empty state instead of an error.
        val result = client.request("GET", path)
        // Only API errors with status 400 or 404 become an empty list. Network failures and other
        // statuses fall through and come back as Err.
        if (result.value is OkHttpRouterOsClient.Outcome.Fail) {
            val fail = (result.value as OkHttpRouterOsClient.Outcome.Fail).error
            if (fail is RosError.Api && (fail.status == 400 || fail.status == 404)) {
                return@ioBlock RosResult.Ok(emptyList())
            }
        }
        when (val outcome = result.value) {
            is OkHttpRouterOsClient.Outcome.Fail -> RosResult.Err(outcome.error)
            is OkHttpRouterOsClient.Outcome.Ok -> {
                // An empty object means no sessions, and a single non-empty object is one session.
                val elements = when (val json = outcome.json) {
                    is JsonArray -> json
                    is JsonObject -> if (json.isEmpty()) emptyList() else listOf(json)
                    else -> {
                        return@ioBlock RosResult.Err(
                            RosError.Unknown("Unexpected response from router")
                        )
                    }
                }
                // Missing string fields become empty strings rather than dropping the row, so a
                // row without ".id" is still listed with an empty id.
                RosResult.Ok(elements.mapNotNull { element ->
                    (element as? JsonObject)?.let { obj ->
                        when (kind) {
                            // Hotspot rows carry byte counters but no service.
                            SessionKind.Hotspot -> ActiveSession(
                                id = str(obj, ".id").orEmpty(),
                                kind = kind,
                                user = str(obj, "user").orEmpty(),
                                address = str(obj, "address").orEmpty(),
                                macOrCallerId = str(obj, "mac-address").orEmpty(),
                                uptime = str(obj, "uptime").orEmpty(),
                                service = null,
                                bytesIn = long(obj, "bytes-in"),
                                bytesOut = long(obj, "bytes-out"),
                            )
                            // PPP rows take the user from "name" and put "caller-id" in the MAC
                            // slot. An empty service becomes null, and byte counters are always
                            // null.
                            SessionKind.Ppp -> ActiveSession(
                                id = str(obj, ".id").orEmpty(),
                                kind = kind,
                                user = str(obj, "name").orEmpty(),
                                address = str(obj, "address").orEmpty(),
                                macOrCallerId = str(obj, "caller-id").orEmpty(),
                                uptime = str(obj, "uptime").orEmpty(),
                                service = str(obj, "service")?.ifEmpty { null },
                                bytesIn = null,
                                bytesOut = null,
                            )
                        }
                    }
                })
            }
        }
    }
