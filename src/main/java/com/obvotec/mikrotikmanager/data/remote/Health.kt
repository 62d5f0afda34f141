/*
 * Holds one status string, read or written by kotlinx.serialization under the key status.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Health(val status: String)
