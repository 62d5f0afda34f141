package com.obvotec.mikrotikmanager.ui.screens.tools

import com.obvotec.mikrotikmanager.ui.components.MainTab

/** Actions dispatched from the Tools UI; one named lambda per interaction. */
class ToolsActions(
    val onRouterClick: () -> Unit = {},
    val onTab: (MainTab) -> Unit = {},
    val onCommandChange: (String) -> Unit = {},
    val onRun: () -> Unit = {},
    val onConfirmCommand: () -> Unit = {},
    val onCancelCommand: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onCreateBackup: () -> Unit = {},
    val onReboot: () -> Unit = {},
    val onConfirmReboot: () -> Unit = {},
    val onCancelReboot: () -> Unit = {},
    val onDismissError: () -> Unit = {},
)
