/*
 * Draws a short label as a rounded tag. The fill is the text colour at 15% opacity, so one colour
 * argument sets both.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

/** Small tag in [color] on a faint fill of the same colour. */
@Composable
fun Badge(text: String, color: Color) {
    // clip comes before background so the tint takes the 6dp rounded shape. padding comes last so
    // the space sits inside the tint.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = MtFonts.body,
    )
}
