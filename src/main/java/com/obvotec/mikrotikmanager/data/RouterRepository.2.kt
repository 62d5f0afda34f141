package com.obvotec.mikrotikmanager.data

import com.obvotec.mikrotikmanager.data.local.RouterEntity
import com.obvotec.mikrotikmanager.data.routeros.formatUptimeShort

/**
 * Trims the value and turns null, empty or whitespace-only input into null, so no local host is
 * stored.
 */
internal fun String?.normalizedLocalHost(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/** Strip the RouterOS channel suffix so "7.19.2 (stable)" shows as "7.19.2". */
fun String.shortRosVersion(): String = substringBefore(" (").trim()

/**
 * Host shows as "host:port", and blank model, version or uptime shows as "—".
 */
fun RouterEntity.toRouter() = Router(
    id = id,
    name = name,
    host = "$host:$port",
    model = model.ifBlank { "—" },
    version = version.shortRosVersion().ifBlank { "—" },
    uptime = lastUptime.formatUptimeShort().ifBlank { "—" },
    online = online,
    localHost = localHost,
)
