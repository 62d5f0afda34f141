package com.obvotec.mikrotikmanager.ui.screens.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obvotec.mikrotikmanager.ui.theme.MtColors

/** Label of the confirm button in ConfirmDialog, drawn in the danger colour. */
internal fun confirmDialogLabel(confirm: String): @Composable RowScope.() -> Unit = {
    Text(confirm, color = MtColors.danger)
}
