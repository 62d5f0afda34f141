package com.obvotec.mikrotikmanager.ui.screens.alerts

/** Bundle of alerts-screen callbacks. */
data class AlertsActions(
    val onBack: () -> Unit = {},
    val onRouters: () -> Unit = {},
    val onTab: (AlertsTab) -> Unit = {},
    val onRetry: () -> Unit = {},
    val onToggle: (String) -> Unit = {},
    val onInstall: () -> Unit = {},
    val onConfirmInstall: () -> Unit = {},
    val onCancelInstall: () -> Unit = {},
    val onStop: () -> Unit = {},
    val onConfirmStop: () -> Unit = {},
    val onCancelStop: () -> Unit = {},
    val onTest: () -> Unit = {},
    val onSms: (Boolean) -> Unit = {},
    val onEmail: (Boolean) -> Unit = {},
    val onDismiss: () -> Unit = {},
)
