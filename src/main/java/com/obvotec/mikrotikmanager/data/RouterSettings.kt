package com.obvotec.mikrotikmanager.data

/** A router's stored, non-secret connection settings (passwords/keys are not included). */
data class RouterSettings(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val useHttps: Boolean,
    val trustSelfSigned: Boolean,
    val localHost: String?,
    val pinnedCertSha256: String?,
)
