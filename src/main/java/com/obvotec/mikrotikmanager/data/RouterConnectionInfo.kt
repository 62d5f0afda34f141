/*
 * Carries what is needed to reach a router: address, port, credentials, HTTPS and
 * certificate-trust options, optional local host.
 */
package com.obvotec.mikrotikmanager.data

data class RouterConnectionInfo(
    val id: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val useHttps: Boolean,
    val trustSelfSigned: Boolean,
    /** Pinned certificate SHA-256; null until pinned. */
    val pinnedCertSha256: String?,
    val localHost: String? = null,
)
