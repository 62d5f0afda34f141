/*
 * Room row for one saved router: connection settings, an encrypted password, an optional pinned
 * certificate hash and the last status seen.
 */
package com.obvotec.mikrotikmanager.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "routers")
data class RouterEntity(
    @PrimaryKey val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val passwordCipher: ByteArray,   // encrypted password
    val useHttps: Boolean,
    val trustSelfSigned: Boolean,
    val pinnedCertSha256: String? = null,
    val model: String = "",
    val version: String = "",
    val lastUptime: String = "",
    val online: Boolean = false,
    val createdAt: Long,
    /**
     * Optional LAN address. Null means this router is reached only via [host].
     * Added by migration 1→2.
     */
    val localHost: String? = null,
) {
    // ByteArray needs content comparison; hash on id only.
    override fun equals(other: Any?): Boolean =
        other is RouterEntity && id == other.id && name == other.name && host == other.host &&
            port == other.port && username == other.username &&
            passwordCipher.contentEquals(other.passwordCipher) && useHttps == other.useHttps &&
            trustSelfSigned == other.trustSelfSigned && pinnedCertSha256 == other.pinnedCertSha256 &&
            model == other.model && version == other.version && lastUptime == other.lastUptime &&
            online == other.online && createdAt == other.createdAt && localHost == other.localHost
    /**
     * This stays consistent with equals because any two equal instances share an id. Rows that
     * differ only in other fields simply share a hash.
     */
    override fun hashCode(): Int = id.hashCode()
}
