/*
 * Wraps a single refresh token string in a kotlinx-serializable value.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RefreshBody(
    val refreshToken: String
)
