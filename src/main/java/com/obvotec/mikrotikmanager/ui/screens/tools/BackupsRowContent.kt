package com.obvotec.mikrotikmanager.ui.screens.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obvotec.mikrotikmanager.ui.theme.MtType

/** Header row of the Backups section with the create-backup button, disabled while a backup is being created. */
internal fun backupsRowContent(state: ToolsUiState, actions: ToolsActions): @Composable RowScope.() -> Unit = {
    Text("Backups", style = MtType.section)
    SmallAccentButton(if (state.creatingBackup) "Creating…" else "Create backup", !state.creatingBackup) { actions.onCreateBackup() }
}
