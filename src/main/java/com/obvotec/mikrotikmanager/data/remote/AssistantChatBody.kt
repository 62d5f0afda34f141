/*
 * Serializable chat request body holding the message history and optional router context.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AssistantChatBody(
    val messages: List<ChatMessage>,
    val routerContext: String? = null,
)
