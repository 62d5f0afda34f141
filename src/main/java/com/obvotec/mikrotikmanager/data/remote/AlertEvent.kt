/*
 * Serializable alert record; channels has a default, so input lacking that field still decodes to
 * an empty list.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AlertEvent(
    val id: Long,
    val hookId: String,
    val routerName: String,
    val kind: String,
    val target: String,
    val state: String,
    val receivedAt: String,
    val channels: List<String> = emptyList()
)
