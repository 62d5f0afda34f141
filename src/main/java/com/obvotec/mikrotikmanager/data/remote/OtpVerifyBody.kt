/*
 * Serializable body that pairs a phone number with a code, both held as strings.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OtpVerifyBody(val phone: String, val code: String)
