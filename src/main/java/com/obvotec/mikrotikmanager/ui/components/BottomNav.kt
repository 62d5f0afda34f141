/*
 * Renders one equal-width cell per MainTab in declaration order, and lights the cell whose tab
 * equals selected. The bar keeps no selection of its own. A tap only reports the tab through
 * onSelect, so the caller must pass the new selected value back for the highlight to move.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

/** Bar of the [MainTab]s with [selected] highlighted; a tap calls [onSelect] with its tab. */
@Composable
fun BottomNav(selected: MainTab, onSelect: (MainTab) -> Unit) {
    // background comes before navigationBarsPadding, so the nav colour also fills the space added
    // under the bar for the system navigation bar.
    Column(Modifier.fillMaxWidth().background(MtColors.nav).navigationBarsPadding()) {
        MtDivider()
        Row(Modifier.fillMaxWidth().height(60.dp)) {
            // Each entry of MainTab gets a cell with weight 1, so five tabs each take a fifth of
            // the width. Adding an entry adds a cell.
            MainTab.entries.forEach { tab ->
                val on = tab == selected
                Column(
                    Modifier.weight(1f).fillMaxHeight().clickable { onSelect(tab) },
                    verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 20x3dp indicator is always laid out and is only transparent when its tab
                    // is off. This keeps the label from shifting when the selection changes.
                    Box(
                        Modifier.size(width = 20.dp, height = 3.dp).clip(RoundedCornerShape(2.dp))
                            .background(if (on) MtColors.accent else Color.Transparent),
                    )
                    // The label is the enum constant's name as written, for example Dashboard.
                    Text(
                        tab.name,
                        color = if (on) MtColors.accent else MtColors.textMuted,
                        fontSize = 11.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        fontFamily = MtFonts.body,
                    )
                }
            }
        }
    }
}
