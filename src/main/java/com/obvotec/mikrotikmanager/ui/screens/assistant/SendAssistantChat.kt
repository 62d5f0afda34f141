package com.obvotec.mikrotikmanager.ui.screens.assistant

import com.obvotec.mikrotikmanager.data.remote.ApiResult
import com.obvotec.mikrotikmanager.data.remote.AssistantChatBody
import com.obvotec.mikrotikmanager.data.remote.AssistantReply
import com.obvotec.mikrotikmanager.di.AppContainer

/** Sends a prepared chat body through the container's auth API and returns its reply. */
internal fun sendAssistantChat(
    container: AppContainer,
): suspend (AssistantChatBody) -> ApiResult<AssistantReply> = { body ->
    container.authApi.assistantChat(body)
}
