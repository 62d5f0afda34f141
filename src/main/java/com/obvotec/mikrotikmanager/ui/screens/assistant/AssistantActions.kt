package com.obvotec.mikrotikmanager.ui.screens.assistant

/** All user interactions surfaced from [AssistantScreen] in one grouped payload. */
data class AssistantActions(
    val onBack: () -> Unit = {},
    val onRouters: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onDraftChange: (String) -> Unit = {},
    val onSend: () -> Unit = {},
    val onSuggestion: (String) -> Unit = {},
    val onDismissError: () -> Unit = {},
)
