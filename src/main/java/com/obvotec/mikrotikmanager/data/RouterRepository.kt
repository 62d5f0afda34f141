package com.obvotec.mikrotikmanager.data

import kotlinx.coroutines.flow.Flow

/**
 * Lookups return nullable results, so callers must handle a missing router.
 */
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
    /**
     * These three strings fill the matching Router display fields.
     */
    suspend fun markOnline(id: String, model: String, version: String, uptime: String)
    suspend fun markOffline(id: String)
}
