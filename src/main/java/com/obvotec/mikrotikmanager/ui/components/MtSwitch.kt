/*
 * Wraps a Material 3 Switch in the app's colours; the switch keeps no state of its own.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import com.obvotec.mikrotikmanager.ui.theme.MtColors

/** On/off switch in the accent colours. */
@Composable
fun MtSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The caller must update checked in onCheckedChange, or the switch stays where it was. When
    // unchecked it shows a muted thumb on a raised track with a border.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = MtColors.onAccent,
            checkedTrackColor = MtColors.accent,
            uncheckedThumbColor = MtColors.textMuted,
            uncheckedTrackColor = MtColors.surfaceRaised,
            uncheckedBorderColor = MtColors.border,
        ),
    )
}
