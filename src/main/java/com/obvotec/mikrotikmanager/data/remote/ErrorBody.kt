/*
 * Serializable error payload whose three fields each default to null when absent.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(
    val error: String? = null,
    val message: String? = null,
    val retryAfterSeconds: Int? = null
)
