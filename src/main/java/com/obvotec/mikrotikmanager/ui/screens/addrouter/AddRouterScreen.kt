/*
 * Renders the add/edit router form in Jetpack Compose and connects it to a view model.
 * AddRouterScreen gets or creates a view model for the router id, collects its state, and passes
 * each field change and action into AddRouterContent as method references. AddRouterContent only
 * reads AddRouterUiState and calls those callbacks. When the state reports a finished save or
 * delete, the screen notifies the view model and then navigates back. ToggleRow and OutlineButton
 * are private pieces used for the HTTPS switches and the Test button.
 */
package com.obvotec.mikrotikmanager.ui.screens.addrouter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.ui.components.ButtonKind
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.ErrorText
import com.obvotec.mikrotikmanager.ui.components.MtButton
import com.obvotec.mikrotikmanager.ui.components.MtDivider
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.MtSwitch
import com.obvotec.mikrotikmanager.ui.components.MtTextField
import com.obvotec.mikrotikmanager.ui.components.fieldShape
import com.obvotec.mikrotikmanager.ui.components.MtIcons
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * The "Add router" / "Edit router" screen: a back header, the form, and a fixed
 * footer with Test / Save.
 *
 * Stateful/stateless split. [AddRouterContent] is pure UI over an [AddRouterUiState];
 * [AddRouterScreen] wires it to the [AddRouterViewModel] and, once a save or delete
 * lands, navigates back.
 */
@Composable
fun AddRouterScreen(nav: Nav, routerId: String? = null) {
    // The container is only read inside the factory lambda below, which runs only when no view
    // model exists yet under the key.
    val container = appContainer()
    // A distinct ViewModel key per router being edited; null means adding a new router.
    val key = "router-form-${routerId ?: "new"}"
    // viewModel(key) returns the stored instance when one exists for the key, so recomposition and
    // configuration changes keep the user's unsaved edits. Editing router "r1" uses key
    // "router-form-r1", and adding uses "router-form-new", so the two forms never share state.
    val vm: AddRouterViewModel =
        viewModel(key = key) {
            AddRouterViewModel(
                repository = container.routerRepository,
                connections = container.routerConnections,
                routerId = routerId,
            )
        }
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED. Any
    // state emitted in the meantime is picked up when the screen becomes visible again.
    val state by vm.state.collectAsStateWithLifecycle()

    // The effect is keyed on both flags, so it restarts whenever either one changes. It also runs
    // on first composition, which is why the check inside is needed to avoid navigating when both
    // flags are false.
    LaunchedEffect(state.saved, state.deleted) {
        if (state.saved || state.deleted) {
            // The view model is notified before nav.back(), so it hears about the finished save or
            // delete while this screen is still composed.
            vm.onNavigated()
            nav.back()
        }
    }

    // Every callback is a reference bound to this vm instance. The content composable never writes
    // form state itself; each edit goes through the view model and comes back as a new state.
    AddRouterContent(
        state = state,
        onBack = nav::back,
        onName = vm::onName,
        onHost = vm::onHost,
        onPort = vm::onPort,
        onLocalHost = vm::onLocalHost,
        onUsername = vm::onUsername,
        onPassword = vm::onPassword,
        onHttps = vm::onHttps,
        onTrustSelfSigned = vm::onTrustSelfSigned,
        onTest = vm::test,
        onSave = vm::save,
        onRequestDelete = vm::requestDelete,
        onDelete = vm::delete,
        onDismissDelete = vm::dismissDelete,
    )
}

/**
 * Stateless form body. Every callback defaults to a no-op, so a caller can render it from an
 * AddRouterUiState alone.
 */
@Composable
fun AddRouterContent(
    state: AddRouterUiState,
    onBack: () -> Unit = {},
    onName: (String) -> Unit = {},
    onHost: (String) -> Unit = {},
    onPort: (String) -> Unit = {},
    onLocalHost: (String) -> Unit = {},
    onUsername: (String) -> Unit = {},
    onPassword: (String) -> Unit = {},
    onHttps: (Boolean) -> Unit = {},
    onTrustSelfSigned: (Boolean) -> Unit = {},
    onTest: () -> Unit = {},
    onSave: () -> Unit = {},
    onRequestDelete: () -> Unit = {},
    onDelete: () -> Unit = {},
    onDismissDelete: () -> Unit = {},
) {
    // f holds the current field values. e holds the matching validation messages, which are passed
    // to each field's error parameter.
    val f = state.form
    val e = state.errors

    // In the footer, navigationBarsPadding comes before imePadding. The keyboard inset then only
    // adds the height beyond the navigation bar, so the buttons sit just above whichever of the
    // two is taller.
    MtPage(
        header = { BackHeader(title = if (state.editing) "Edit router" else "Add router", onBack = onBack) },
        footer = {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights 1f and 2f give Test one third and Save two thirds of the row width
                // after the 12dp gap. onClick stays attached while the label reads "Testing…", so
                // taps during a test still reach onTest.
                OutlineButton(
                    label = if (state.test == TestState.Testing) "Testing…" else "Test",
                    onClick = onTest,
                    modifier = Modifier.weight(1f),
                )
                // saving is checked before editing. While an existing router is being saved, the
                // label therefore reads "Saving…" rather than "Save changes".
                MtButton(
                    text =
                        when {
                            state.saving -> "Saving…"
                            state.editing -> "Save changes"
                            else -> "Save router"
                        },
                    onClick = onSave,
                    modifier = Modifier.weight(2f),
                    height = 50.dp,
                    loading = state.saving,
                )
            }
        },
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 20.dp),
        spacing = 14.dp,
    ) {
        // The first two arguments are the value and its change callback, passed by position.
        MtTextField(
            f.name,
            onName,
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Office-HQ",
            label = "Name",
            height = 48.dp,
            error = e.name,
        )

        // Top alignment keeps host and port lined up at the top when only one of them shows an
        // error and grows taller.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            MtTextField(
                value = f.host,
                onValueChange = onHost,
                placeholder = "192.168.88.1",
                label = "Host / IP",
                mono = true,
                keyboardType = KeyboardType.Uri,
                modifier = Modifier.weight(1f),
                height = 48.dp,
                error = e.host,
            )
            // The port field is fixed at 96dp and the host field takes the remaining width.
            // Because the port is held as a String, partial or non-numeric input is kept as typed;
            // KeyboardType.Number only picks the keyboard and does not restrict characters.
            MtTextField(
                value = f.port,
                onValueChange = onPort,
                label = "Port",
                mono = true,
                keyboardType = KeyboardType.Number,
                modifier = Modifier.width(96.dp),
                height = 48.dp,
                error = e.port,
            )
        }

        // An empty local address is allowed, as the hint says. Its error slot still shows any
        // message the view model sets.
        MtTextField(
            value = f.localHost,
            onValueChange = onLocalHost,
            placeholder = "192.168.20.1",
            label = "Local address",
            mono = true,
            keyboardType = KeyboardType.Uri,
            modifier = Modifier.fillMaxWidth(),
            height = 48.dp,
            hint = "Used first when you’re on the router’s network. Optional.",
            error = e.localHost,
        )

        // No error is passed for the username, so this field never shows a validation message.
        MtTextField(
            f.username,
            onUsername,
            modifier = Modifier.fillMaxWidth(),
            placeholder = "admin",
            label = "Username",
            height = 48.dp,
        )
        // When adding, the hint is null and the field shows no hint text.
        MtTextField(
            value = f.password,
            onValueChange = onPassword,
            modifier = Modifier.fillMaxWidth(),
            placeholder = "••••••••",
            label = "Password",
            isPassword = true,
            height = 48.dp,
            hint = if (state.editing) "Leave empty to keep the current password" else null,
        )

        // HTTPS / trust — one grouped section.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(MtColors.surface)
                    .border(1.dp, MtColors.border, RoundedCornerShape(14.dp)),
        ) {
            // The arguments are label, subtitle, current value and change callback, passed by
            // position.
            ToggleRow("Use HTTPS", "REST API over www-ssl", f.useHttps, onHttps)
            MtDivider()
            ToggleRow(
                "Trust self-signed certificate",
                "Pin this router’s certificate on first connect",
                f.trustSelfSigned,
                onTrustSelfSigned,
            )
        }

        // Certificate pin note, when the state carries one.
        state.pinNote?.let {
            // Shown only when pinNote is non-null.
            Text(it, style = MtType.small)
        }

        // Save failure, shown inline below the form.
        state.saveError?.let { ErrorText(it) }

        // Connection result panel.
        if (state.test == TestState.Connected) {
            // The success panel appears only for TestState.Connected. Other states, such as
            // Testing, show neither this panel nor the failure text.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(fieldShape)
                        .background(MtColors.accentTint)
                        .border(1.dp, MtColors.accentBorder, fieldShape)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(MtIcons.check, contentDescription = null, tint = MtColors.accentLight, modifier = Modifier.size(18.dp))
                // When the state has no message, the panel falls back to "Connected".
                Text(state.testMessage ?: "Connected", color = MtColors.accentLight, fontSize = 13.sp, fontFamily = MtFonts.body)
            }
        }
        // A failed test uses the same error styling as a save failure, with its own fallback text.
        if (state.test == TestState.Failed) {
            ErrorText(state.testMessage ?: "Connection failed.")
        }

        // Delete — only when editing an existing router.
        if (state.editing) {
            // This button only calls onRequestDelete. The actual delete happens through onDelete,
            // from the confirmation dialog further below.
            MtButton(
                text = if (state.deleting) "Deleting…" else "Delete router",
                onClick = onRequestDelete,
                kind = ButtonKind.Danger,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                height = 48.dp,
                loading = state.deleting,
            )
        }
    }

    // The dialog is drawn outside MtPage and shows while confirmDelete is true. Cancel, a tap
    // outside and the back gesture all go through onDismissDelete, so the view model decides when
    // it closes. The title uses the form's current name; a blank or whitespace-only name reads
    // "Delete this router?".
    if (state.confirmDelete) {
        AlertDialog(
            onDismissRequest = onDismissDelete,
            containerColor = MtColors.surface,
            titleContentColor = MtColors.text,
            textContentColor = MtColors.textSecondary,
            title = {
                Text("Delete ${state.form.name.ifBlank { "this router" }}?")
            },
            text = { Text("This removes the router and its cached data. This can’t be undone.") },
            confirmButton =
                {
                    TextButton(onClick = onDelete) {
                        // The confirm action is coloured as a danger action to match the Delete
                        // button that opened the dialog.
                        Text("Delete", color = MtColors.danger, style = MtType.button)
                    }
                },
            dismissButton = {
                TextButton(onClick = onDismissDelete) {
                    Text("Cancel", color = MtColors.textSecondary, style = MtType.button)
                }
            },
        )
    }
}

@Composable
private fun ToggleRow(
    label: String,
    sub: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row is clickable and reports !checked, so tapping the text toggles the switch as
    // well. The 44dp minimum height keeps the touch target usable even with one-line text.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clickable { onChange(!checked) }
                .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = MtColors.text, fontSize = 14.sp, fontFamily = MtFonts.body)
            Text(sub, style = MtType.small)
        }
        // The switch reports its new value through the same onChange, so a row tap and a switch
        // tap send the same result.
        MtSwitch(checked = checked, onCheckedChange = onChange)
    }
}

/** A 50dp outlined (secondary) button — the "Test" action beside the primary "Save". */
@Composable
private fun OutlineButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip comes before clickable so the press ripple stays inside the rounded fieldShape. The
    // transparent background leaves only the 1dp border visible.
    Box(
        modifier =
            modifier
                .height(50.dp)
                .clip(fieldShape)
                .background(Color.Transparent)
                .border(1.dp, MtColors.border, fieldShape)
                .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label uses the same button text style as MtButton, so the two footer buttons look
        // alike apart from their fill.
        Text(label, color = MtColors.text, style = MtType.button)
    }
}
