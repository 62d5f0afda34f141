/*
 * Shows the server address dialog as a stateless view: the URL text, its error and whether a
 * custom URL is stored all come from ServerDialogState, and every edit or press goes back out
 * through a callback. The caller owns validating, storing, resetting and closing, and it changes
 * what is shown by passing a new state.
 */
package com.obvotec.mikrotikmanager.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obvotec.mikrotikmanager.ui.components.MtTextField
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * Dialog for pointing the app at its own server: the URL field with its error, Save, "Use
 * default" while a custom URL is stored, and Cancel. Back press or an outside tap cancels.
 */
@Composable
internal fun ServerUrlDialog(
    state: ServerDialogState,
    onUrlChange: (String) -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog stays on screen for as long as the caller keeps composing it, so it closes only
    // when the caller's own state stops showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = MtColors.surface,
        titleContentColor = MtColors.text,
        textContentColor = MtColors.textSecondary,
        title = { Text("Connect to my own server") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("The address of your server’s API.", style = MtType.small.copy(color = MtColors.textSecondary))
                // The field takes both text and error from state and sends each edit out through
                // onUrlChange; the Uri keyboard and mono font only affect entry and display.
                MtTextField(
                    value = state.url,
                    onValueChange = onUrlChange,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "https://mtm.example.com/api/v1",
                    error = state.error,
                    keyboardType = KeyboardType.Uri,
                    mono = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onSave) {
                // Save passes no argument, so onSave has to read the URL from the state the caller
                // holds.
                Text("Save", color = MtColors.link, style = MtType.button)
            }
        },
        dismissButton = {
            Row {
                // Use default is left out while the built-in address is in use, so then the
                // dismiss slot holds Cancel alone.
                if (state.isCustom) {
                    TextButton(onClick = onReset) {
                        Text("Use default", color = MtColors.textSecondary, style = MtType.button)
                    }
                }
                TextButton(onClick = onDismiss) {
                    Text("Cancel", color = MtColors.textSecondary, style = MtType.button)
                }
            }
        },
    )
}
