/*
 * Runs the assistant screen: it audits the selected router and relays chat with the audit
 * attached. The caller must collect poll(). poll() re-runs when the selected router id changes or
 * retry() bumps a counter, resets state on a router switch and calls audit(). audit() turns a
 * router snapshot and the router's stored web settings into a report. send() shows the user's
 * message at once, then posts recent history plus that report to the chat function and appends the
 * reply or an error.
 */
package com.obvotec.mikrotikmanager.ui.screens.assistant

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvotec.mikrotikmanager.data.RouterRepository
import com.obvotec.mikrotikmanager.data.audit.AppAccess
import com.obvotec.mikrotikmanager.data.audit.analyze
import com.obvotec.mikrotikmanager.data.audit.collectSnapshot
import com.obvotec.mikrotikmanager.data.audit.toAssistantContext
import com.obvotec.mikrotikmanager.data.remote.ApiResult
import com.obvotec.mikrotikmanager.data.remote.AssistantChatBody
import com.obvotec.mikrotikmanager.data.remote.AssistantReply
import com.obvotec.mikrotikmanager.data.remote.ChatMessage
import com.obvotec.mikrotikmanager.data.routeros.RosResult
import com.obvotec.mikrotikmanager.data.routeros.RouterConnections
import com.obvotec.mikrotikmanager.ui.screens.auth.userMessage
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase
import com.obvotec.mikrotikmanager.ui.screens.common.call
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AssistantViewModel(
    private val connections: RouterConnections,
    private val routers: RouterRepository,
    private val chat: suspend (AssistantChatBody) -> ApiResult<AssistantReply>,
) : ViewModel() {

    private val _state = MutableStateFlow(AssistantUiState())
    val state: StateFlow<AssistantUiState> = _state.asStateFlow()

    /**
     * Id of the router the current state belongs to, so poll() can tell a new router from a repeat
     * emission.
     */
    private var routerId: String? = null
    /**
     * Only its changes matter: each increment makes the combined flow emit again for the same
     * router.
     */
    private val retryTick = MutableStateFlow(0)

    fun onDraftChange(value: String) = _state.update { it.copy(draft = value) }
    /**
     * Setting Loading first matters because poll() re-audits only when the report is null or the
     * phase is Loading, so a retry re-audits even when a report already exists.
     */
    fun retry() {
        _state.update { it.copy(phase = ScreenPhase.Loading) }
        retryTick.update { it + 1 }
    }
    fun dismissError() = _state.update { it.copy(error = null) }

    /**
     * collectLatest cancels an audit still running when the router changes or a retry arrives.
     */
    suspend fun poll() {
        combine(
            connections.selected.distinctUntilChangedBy { it?.id },
            retryTick,
        ) { router, _ -> router }.collectLatest { router ->
            if (router == null) {
                routerId = null
                _state.value = AssistantUiState(phase = ScreenPhase.NoRouter)
                return@collectLatest
            }
            // A new router gets a fresh state with no report or messages, which forces the audit
            // below.
            if (router.id != routerId) {
                routerId = router.id
                _state.value = AssistantUiState(routerName = router.name)
            }
            // After a failed audit the report stays null, so any later emission for that router
            // audits again.
            if (_state.value.report == null || _state.value.phase == ScreenPhase.Loading) {
                audit(router.id)
            }
        }
    }

    private suspend fun audit(id: String) {
        _state.update { it.copy(phase = ScreenPhase.Loading) }
        // Null when the router has no stored settings; analyze then gets no access info.
        val access = routers.settings(id)?.let {
            AppAccess(if (it.useHttps) "www-ssl" else "www", it.port)
        }
        when (val r = connections.call(id) { collectSnapshot(it) }) {
            is RosResult.Ok -> _state.update {
                it.copy(phase = ScreenPhase.Ready,
                    report = analyze(r.value, access))
            }
            is RosResult.Err -> _state.update { it.copy(phase = ScreenPhase.Error(r.error)) }
        }
    }

    fun send(text: String = _state.value.draft) {
        val prompt = text.trim()
        val ui = _state.value
        // Blank input or a reply still pending ends the call without changes, so only one request
        // runs at a time.
        if (prompt.isEmpty() || ui.sending) return

        // Snapshot history for the request (bounded), then render optimistically.
        val history = ui.messages.takeLast(HISTORY)
            .map { ChatMessage(if (it.fromUser) "user" else "assistant", it.text) }
        // The draft is cleared only when text is the same instance as the draft, which holds when
        // the default argument was used; a suggestion tapped while the user is typing leaves the
        // draft alone.
        _state.update { s ->
            s.copy(messages = s.messages + ChatItem(true, prompt),
                draft = if (text === ui.draft) "" else s.draft,
                sending = true, error = null)
        }
        viewModelScope.launch {
            // The history was taken before the new prompt was added, so the prompt is appended
            // here; the report is the one present when send was called.
            val out = chat(AssistantChatBody(
                history + ChatMessage("user", prompt),
                ui.report?.toAssistantContext(),
            ))
            when (out) {
                is ApiResult.Ok -> _state.update {
                    it.copy(sending = false,
                        messages = it.messages + ChatItem(false, out.value.reply))
                }
                is ApiResult.Err -> _state.update {
                    it.copy(sending = false, error = out.error.userMessage())
                }
            }
        }
    }

    companion object {
        /**
         * Up to 12 earlier messages go with each request, so at most 13 are sent.
         */
        const val HISTORY = 12
        const val EXPLAIN_PROMPT =
            "Explain this security report in order of priority and give me the safest fix for the Critical and High findings."
        val SUGGESTIONS = listOf(
            EXPLAIN_PROMPT,
            "Is SSH on port 22 safe here?",
            "Harden this router",
            "How do I restrict Winbox to my LAN?",
        )
    }
}
