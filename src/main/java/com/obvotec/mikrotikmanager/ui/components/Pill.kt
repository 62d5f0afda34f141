/*
 * Draws a fully rounded chip with an optional leading item and a label. active only sets the
 * default colours for the text, fill and border. Passing color, bg or border directly overrides
 * those defaults whatever active is.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

/** Rounded chip, accent-tinted when [active]; tappable only when [onClick] is given. */
@Composable
fun Pill(
    label: String,
    active: Boolean = false,
    color: Color = if (active) MtColors.accentLight else MtColors.textSecondary,
    bg: Color = if (active) MtColors.accentTint else MtColors.surface,
    border: Color = if (active) MtColors.accentBorder else MtColors.border,
    height: Dp = 32.dp,
    leading: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable is added only when onClick is given, so a chip without it has no ripple or click
    // semantics. CircleShape on a 32dp-high row turns the ends into half circles.
    Row(
        Modifier
            .height(height)
            .clip(CircleShape)
            .background(bg)
            .border(1.dp, border, CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A leading item, when given, sits 6dp before the label, such as a Dot.
        leading?.invoke()
        Text(label, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
    }
}
