package com.obvotec.mikrotikmanager.data

/**
 * Fields hold raw user text; port stays a String until validate() parses it.
 */
data class RouterForm(
    val name: String = "",
    val host: String = "",
    val port: String = "443",
    val username: String = "",
    val password: String = "",
    val useHttps: Boolean = true,
    val trustSelfSigned: Boolean = false,
    val localHost: String = "",
)
