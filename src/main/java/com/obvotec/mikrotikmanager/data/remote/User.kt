package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

/**
 * The signed-in user. Only phone is required; the profile fields stay null until me/profile is
 * filled in, and profileComplete then turns true.
 */
@Serializable
data class User(
    val phone: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val profileComplete: Boolean = false,
)
