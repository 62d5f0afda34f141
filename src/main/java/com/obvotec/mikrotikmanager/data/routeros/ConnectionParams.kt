package com.obvotec.mikrotikmanager.data.routeros

/**
 * Endpoints, credentials and TLS options for one router; every optional field defaults to null.
 */
data class ConnectionParams(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val useHttps: Boolean,
    val trustSelfSigned: Boolean,
    val pinnedCertSha256: String? = null, // Null = no pin.
    // The router's site-local IP, when it has one.
    val localHost: String? = null,
    // What the TLS handshake verifies instead of [host]; null leaves it to the URL's host.
    val tlsHostname: String? = null,
    val connectTimeoutMillis: Long? = null,
)
