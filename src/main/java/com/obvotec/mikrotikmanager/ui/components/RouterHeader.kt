/*
 * Lays out a tab screen's large title next to a tappable router chip inside SpaceBetweenRow. The
 * chip holds a status dot, the router name and a down chevron. Only the dot depends on live: it is
 * green when live is true and muted otherwise.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * Tab screen header: [title] and a chip naming the active router, its dot green when [live].
 * Tapping the chip calls [onClick].
 */
@Composable
fun RouterHeader(title: String, routerName: String, live: Boolean, onClick: () -> Unit) {
    SpaceBetweenRow(Modifier.padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 12.dp)) {
        Text(title, style = MtType.h1)
        val shape = RoundedCornerShape(10.dp)
        // The whole chip is one click target. clickable comes before padding, so taps on the
        // padding count as well.
        Row(
            Modifier
                .clip(shape)
                .background(MtColors.surface)
                .border(1.dp, MtColors.border, shape)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Dot(if (live) MtColors.ok else MtColors.textMuted)
            Text(routerName, color = MtColors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
            // The chevron has no content description; it only decorates the chip.
            Icon(MtIcons.chevronDown, null, Modifier.size(12.dp), tint = MtColors.textMuted)
        }
    }
}
