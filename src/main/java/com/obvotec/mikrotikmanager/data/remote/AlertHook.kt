/*
 * Holds one router's alert settings as a serializable record; both notify flags default to true,
 * timestamps to null.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AlertHook(
    val id: String,
    val routerName: String,
    val notifySms: Boolean = true,
    val notifyEmail: Boolean = true,
    val createdAt: String? = null,
    val lastSeenAt: String? = null,
    val offline: Boolean = false
)
