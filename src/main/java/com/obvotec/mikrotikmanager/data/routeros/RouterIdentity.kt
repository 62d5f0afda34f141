package com.obvotec.mikrotikmanager.data.routeros

/** Identity, hardware and version details reported by a router. */
data class RouterIdentity(
    val name: String,
    val board: String,
    val model: String,
    val version: String,
    val certificateSha256: String?,
)
