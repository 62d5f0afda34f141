package com.obvotec.mikrotikmanager.ui.screens.templates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * Shared composable lambdas of the templates screen.
 */
object ScriptsSection {
    /** Header row of the scripts section: title and an "add script" button that does nothing yet. */
    internal val header: @Composable RowScope.() -> Unit = {
        Text("My scripts", style = MtType.section)
        OutlineSmallButton("+ Add script", {})
    }
}
