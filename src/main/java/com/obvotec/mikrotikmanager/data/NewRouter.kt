package com.obvotec.mikrotikmanager.data

/**
 * Input for adding a router; pin, model, version and localHost can be left at their defaults.
 */
data class NewRouter(
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val useHttps: Boolean,
    val trustSelfSigned: Boolean,
    /** Optional pinned certificate SHA-256. */
    val pinnedCertSha256: String? = null,
    /** Model of the router; empty when unknown. */
    val model: String = "",
    val version: String = "",
    val localHost: String? = null,
)
