/*
 * Declares the router store contract and maps stored entities into display Routers, normalizing
 * local hosts and filling blank status fields with a dash.
 */
package com.obvotec.mikrotikmanager.data

import com.obvotec.mikrotikmanager.data.local.RouterEntity
import com.obvotec.mikrotikmanager.data.routeros.formatUptimeShort
import kotlinx.coroutines.flow.Flow

interface RouterRepository {
    val routers: Flow<List<Router>>
    suspend fun add(router: NewRouter): String
    suspend fun update(id: String, update: RouterUpdate): Boolean
    suspend fun delete(id: String)
    suspend fun connectionInfo(id: String): RouterConnectionInfo?
    suspend fun settings(id: String): RouterSettings?
    suspend fun password(id: String): String?
    /** Pins the certificate only if the stored row is still unpinned. */
    suspend fun pinCertificateIfUnpinned(id: String, sha256: String)
    suspend fun markOnline(id: String, model: String, version: String, uptime: String)
    suspend fun markOffline(id: String)
}

/**
 * Returns null for null or whitespace-only input, so " r.lan " becomes "r.lan" and "  " becomes
 * null.
 */
internal fun normalizedLocalHost(host: String?): String? = host?.trim()?.takeIf { it.isNotEmpty() }

/** Strip the RouterOS channel suffix so "7.19.2 (stable)" shows as "7.19.2". */
fun String.shortRosVersion(): String = substringBefore(" (").trim()

fun RouterEntity.toRouter() = Router(
    id = id,
    name = name,
    host = "$host:$port",
    model = model.ifBlank { "—" },
    version = version.shortRosVersion().ifBlank { "—" },
    uptime = formatUptimeShort(lastUptime).ifBlank { "—" },
    online = online,
    localHost = localHost,
)
