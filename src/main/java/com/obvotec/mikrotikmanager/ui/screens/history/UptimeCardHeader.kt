/*
 * Emits the uptime card's header inside the caller's Row: a fixed "Uptime" label, then the given
 * uptime string, shown as is with no formatting, larger, in the ok colour and mono font.
 */
package com.obvotec.mikrotikmanager.ui.screens.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

@Composable
internal fun RowScope.UptimeCardHeader(uptime: String) {
    Text("Uptime", color = MtColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
    Text(uptime, color = MtColors.ok, fontSize = 20.sp, fontWeight = FontWeight.Medium, fontFamily = MtFonts.mono)
}
