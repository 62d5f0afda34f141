/*
 * Serializable body that carries a single phone number string.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequestBody(val phone: String)
