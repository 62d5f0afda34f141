/*
 * Draws a 36dp square with a 10dp radius and a border but no fill, so the parent background shows
 * through. The caller sets the icon tint.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.obvotec.mikrotikmanager.ui.theme.MtColors

/** 36dp outlined square holding [icon] in [tint], for header actions. */
@Composable
fun IconSquare(icon: ImageVector, contentDescription: String, onClick: () -> Unit, tint: Color) {
    // One shape is shared by clip and border so the outline and the tap ripple line up.
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier.size(36.dp).clip(shape).border(1.dp, MtColors.border, shape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon stays 18dp inside the 36dp box, which leaves 9dp on each side.
        Icon(icon, contentDescription, Modifier.size(18.dp), tint = tint)
    }
}
