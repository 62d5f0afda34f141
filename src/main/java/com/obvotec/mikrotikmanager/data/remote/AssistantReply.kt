package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

/** Assistant chat response: the reply text and, optionally, the model that produced it. */
@Serializable
data class AssistantReply(
    val reply: String,
    val model: String? = null,
)
