/*
 * Renders the plan list body: one PlanCard per PlansMock.plans entry, in list order, then the
 * footnote as centred, muted, full-width small text.
 */
package com.obvotec.mikrotikmanager.ui.screens.plans

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.data.mock.PlansMock
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

internal object PlansList {
    /**
     * A ColumnScope extension lambda, so callers invoke it inside a Column, which stacks the cards
     * and footnote vertically.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        PlansMock.plans.forEach { PlanCard(it) }
        Text(
            PlansMock.footnote,
            color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.body,
            textAlign = TextAlign.Center, lineHeight = 15.95.sp, modifier = Modifier.fillMaxWidth(),
        )
    }
}
