/*
 * Draws a 40dp rounded square with a surface fill and a border around an 18dp icon in the text
 * colour. It can lay a small dot in the danger colour over the top-right corner.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.obvotec.mikrotikmanager.ui.theme.MtColors

/** 40dp bordered icon button; [notificationDot] marks its top-right corner. */
@Composable
fun IconBtn(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    notificationDot: Boolean = false,
) {
    // One 12dp shape is shared by clip and border, so the fill, the outline and the ripple follow
    // the same corners.
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier
            .size(40.dp)
            .clip(shape)
            .background(MtColors.surface)
            .border(1.dp, MtColors.border, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription labels the icon for screen readers; the box itself adds no label.
        Icon(icon, contentDescription, Modifier.size(18.dp), tint = MtColors.text)
        if (notificationDot) {
            // The dot is aligned to the top end, then inset 8dp, so the 6dp circle sits inside the
            // rounded corner.
            Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) { Dot(MtColors.danger, 6.dp) }
        }
    }
}
