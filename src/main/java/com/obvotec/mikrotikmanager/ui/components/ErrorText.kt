/*
 * Shows a message in the danger colour at 13sp. The 18sp line height keeps wrapped lines evenly
 * spaced.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

/** Inline error message in the danger colour. */
@Composable
fun ErrorText(text: String) {
    Text(text, color = MtColors.danger, fontSize = 13.sp, fontFamily = MtFonts.body, lineHeight = 18.sp)
}
