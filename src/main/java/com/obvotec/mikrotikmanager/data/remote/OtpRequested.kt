/*
 * Serializable data for a requested code; fields missing from decoded input fall back to the
 * defaults below.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequested(
    val phone: String,
    val codeLength: Int = 5,
    val expiresInSeconds: Int = 120,
    val resendInSeconds: Int = 60
)
