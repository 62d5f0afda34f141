package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

/** Request body with optional notification flags for a hook. */
@Serializable
data class UpdateHookBody(
    val notifySms: Boolean? = null,
    val notifyEmail: Boolean? = null,
)
