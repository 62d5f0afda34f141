package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obvotec.mikrotikmanager.ui.theme.MtType

/** Small spaced caption above a section. */
@Composable
fun MtEyebrow(text: String) {
    Text(text, style = MtType.eyebrow)
}
