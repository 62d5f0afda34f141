package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

/**
 * Requires a "user" key, as sent by me and me/profile.
 */
@Serializable
data class UserEnvelope(val user: User)
