package com.obvotec.mikrotikmanager.ui.screens.tools

import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase

/** State for the Tools dashboard: backups, terminal, and system-action sheets. */
data class ToolsUiState(
    val routerName: String? = null,
    val online: Boolean = true,
    val phase: ScreenPhase = ScreenPhase.Ready,

    // Terminal history + input
    val lines: List<String> = listOf(ToolsViewModel.HINT),
    val command: String = "",
    val running: Boolean = false,
    /** A non-null command that requires confirmation before running (dangerous). */
    val confirmCommand: String? = null,

    // Backups
    val backupsPhase: ScreenPhase = ScreenPhase.Loading,
    val backups: List<BackupUi> = emptyList(),
    val creatingBackup: Boolean = false,

    val confirmReboot: Boolean = false,
    val rebooting: Boolean = false,
    val rebooted: Boolean = false,

    val actionError: String? = null,
)
