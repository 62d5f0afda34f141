/*
 * Renders a list of items inside one bordered card and calls row for each item. It is not lazy, so
 * every item is composed at once.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.obvotec.mikrotikmanager.ui.theme.MtColors

/** One card holding a [row] per item, with dividers between the rows. */
@Composable
fun <T> MtListCard(items: List<T>, row: @Composable (T) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(MtColors.surface)
            .border(1.dp, MtColors.border, cardShape),
    ) {
        // A divider goes before each row except the first, so n items get n-1 dividers. An empty
        // list gives an empty bordered card.
        items.forEachIndexed { index, item ->
            if (index > 0) MtDivider()
            row(item)
        }
    }
}
