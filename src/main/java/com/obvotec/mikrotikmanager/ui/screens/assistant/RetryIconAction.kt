package com.obvotec.mikrotikmanager.ui.screens.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.obvotec.mikrotikmanager.ui.components.IconSquare
import com.obvotec.mikrotikmanager.ui.components.MtIcons
import com.obvotec.mikrotikmanager.ui.theme.MtColors

/** Trailing "run the security check again" icon supplied to the back header. */
internal fun retryIconAction(actions: AssistantActions): @Composable RowScope.() -> Unit = {
    IconSquare(
        icon = MtIcons.shield,
        contentDescription = "Run the security check again",
        onClick = actions.onRetry,
        tint = MtColors.textMuted,
    )
}
