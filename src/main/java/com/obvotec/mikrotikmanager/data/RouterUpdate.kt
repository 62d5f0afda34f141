package com.obvotec.mikrotikmanager.data

/**
 * Updates an existing router's settings.
 */
data class RouterUpdate(
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String?,
    val useHttps: Boolean,
    val trustSelfSigned: Boolean,
    val localHost: String?,
    val pin: PinChange = PinChange.Keep,
    /** Optional display fields. */
    val model: String? = null,
    val version: String? = null,
)
