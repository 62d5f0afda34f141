/*
 * Heads the generated-vouchers card with a title and the size of the codes list, e.g. three codes
 * show "3 codes".
 */
package com.obvotec.mikrotikmanager.ui.screens.hotspot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obvotec.mikrotikmanager.ui.theme.MtType

@Composable
internal fun RowScope.GeneratedCardHeader(codes: List<String>) {
    Text("Generated vouchers", style = MtType.cardTitle)
    Text("${codes.size} codes", style = MtType.small)
}
