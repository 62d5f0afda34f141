/*
 * Serializable token pair with its user; a missing expiresInSeconds decodes as 900, and a missing
 * isNewUser as false.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Int = 900,
    val isNewUser: Boolean = false,
    val user: User,
)
