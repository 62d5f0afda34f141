/*
 * Serializable payload with a router name and SMS and email flags, both defaulting true.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateHookBody(
    val routerName: String,
    val notifySms: Boolean = true,
    val notifyEmail: Boolean = true,
)
