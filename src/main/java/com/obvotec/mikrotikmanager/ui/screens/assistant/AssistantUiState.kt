package com.obvotec.mikrotikmanager.ui.screens.assistant

import com.obvotec.mikrotikmanager.data.audit.AuditReport
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase

/** UI state for the assistant screen. */
data class AssistantUiState(
    val routerName: String? = null,
    val phase: ScreenPhase = ScreenPhase.Loading,
    /** The scored audit snapshot, if one is available. */
    val report: AuditReport? = null,
    val messages: List<ChatItem> = emptyList(),
    val draft: String = "",
    val sending: Boolean = false,
    val error: String? = null,
)
