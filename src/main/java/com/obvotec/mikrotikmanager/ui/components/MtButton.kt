/*
 * Builds the app's standard button. kind picks a fill, a border and a content colour. A Box
 * applies them with fieldShape, and a row inside shows an optional spinner or icon before the
 * label. Setting enabled to false dims the button to half opacity and blocks taps. Setting loading
 * blocks taps too but keeps full opacity, and the spinner replaces the icon.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * Button in the look of [kind]. While [loading] it shows a spinner in place of [icon] and ignores
 * taps, as it does when not [enabled]. [textStyle] replaces the label style, colour included.
 */
@Composable
fun MtButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    enabled: Boolean = true,
    loading: Boolean = false,
    height: Dp = 52.dp,
    icon: ImageVector? = null,
    textStyle: TextStyle? = null,
) {
    // Each kind gives a (fill, border, content) triple. Ghost has a transparent fill and border,
    // so only its link-coloured label shows.
    val (fill, border, content) = when (kind) {
        ButtonKind.Primary -> Triple(MtColors.accent, MtColors.accent, MtColors.onAccent)
        ButtonKind.Secondary -> Triple(MtColors.surface, MtColors.border, MtColors.text)
        ButtonKind.Danger -> Triple(MtColors.dangerTint, MtColors.dangerBorder, MtColors.danger)
        ButtonKind.Ghost -> Triple(Color.Transparent, Color.Transparent, MtColors.link)
    }
    // alpha applies to the whole box, content included. clickable comes after clip so the ripple
    // follows fieldShape. padding comes last so it only insets the content.
    Box(
        modifier
            .height(height)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(fieldShape)
            .background(fill)
            .border(1.dp, border, fieldShape)
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (loading) {
                // The spinner uses the content colour so it stands out on every kind's fill.
                CircularProgressIndicator(Modifier.size(16.dp), color = content, strokeWidth = 2.dp)
            } else if (icon != null) {
                // The icon has no description because the label next to it names the action.
                Icon(icon, null, Modifier.size(18.dp), tint = content)
            }
            // A given textStyle is used as it is, so its own colour replaces content. Without one,
            // the button style is copied with content as its colour.
            Text(text, style = textStyle ?: MtType.button.copy(color = content))
        }
    }
}
