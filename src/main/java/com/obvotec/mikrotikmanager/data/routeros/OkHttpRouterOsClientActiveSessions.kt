package com.obvotec.mikrotikmanager.data.routeros

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Lists the running sessions of the given kind. A non-object element in an array
// response is skipped; a response that is neither an array nor an object is an error.
internal suspend fun readActiveSessions(
    client: OkHttpRouterOsClient,
    kind: SessionKind,
): RosResult<List<ActiveSession>> =
    ioBlock {
        // These are the same menus disconnectSession deletes from, so an id listed here can be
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
            val fail = result.value.error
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
                                id = obj.str(".id").orEmpty(),
                                kind = kind,
                                user = obj.str("user").orEmpty(),
                                address = obj.str("address").orEmpty(),
                                macOrCallerId = obj.str("mac-address").orEmpty(),
                                uptime = obj.str("uptime").orEmpty(),
                                service = null,
                                bytesIn = obj.long("bytes-in"),
                                bytesOut = obj.long("bytes-out"),
                            )
                            // PPP rows take the user from "name" and put "caller-id" in the MAC
                            // slot. An empty service becomes null, and byte counters are always
                            // null.
                            SessionKind.Ppp -> ActiveSession(
                                id = obj.str(".id").orEmpty(),
                                kind = kind,
                                user = obj.str("name").orEmpty(),
                                address = obj.str("address").orEmpty(),
                                macOrCallerId = obj.str("caller-id").orEmpty(),
                                uptime = obj.str("uptime").orEmpty(),
                                service = obj.str("service")?.ifEmpty { null },
                                bytesIn = null,
                                bytesOut = null,
                            )
                        }
                    }
                })
            }
        }
    }
