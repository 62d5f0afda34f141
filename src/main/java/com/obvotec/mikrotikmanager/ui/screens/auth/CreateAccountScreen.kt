/*
 * Renders the create-account step of sign-in and routes the user on when it finishes.
 * CreateAccountScreen builds a CreateAccountViewModel over the app container's auth repository and
 * collects its state with lifecycle awareness. It passes that state and the view model's handlers
 * to CreateAccountContent, which holds no state of its own. Each keystroke or toggle goes to the
 * view model and comes back as new state. Navigation is driven by two state flags: when done or
 * sessionExpired turns true, an effect calls onNavigated and then finishes auth or signs out.
 */
package com.obvotec.mikrotikmanager.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.data.auth.PhoneNumbers
import com.obvotec.mikrotikmanager.ui.components.ErrorText
import com.obvotec.mikrotikmanager.ui.components.MtButton
import com.obvotec.mikrotikmanager.ui.components.MtTextField
import com.obvotec.mikrotikmanager.ui.components.VSpace
import com.obvotec.mikrotikmanager.ui.components.strokeIcon
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * Create-account step: a "phone verified" confirmation chip, sub-head, Name row
 * (first/last), Email (+ helper), a release-notes opt-in checkbox, error callout,
 * primary "Create account", and a bottom note.
 */
@Composable
fun CreateAccountScreen(nav: Nav) {
    val container = appContainer()
    // A factory is needed because the view model takes the repository as a constructor argument;
    // viewModel() returns the same instance across recompositions instead of calling the
    // initializer again.
    val vm: CreateAccountViewModel = viewModel(
        factory = viewModelFactory {
            initializer { CreateAccountViewModel(container.authRepository) }
        },
    )
    val ui by vm.state.collectAsStateWithLifecycle()
    // The effect is keyed on both flags, so it reruns whenever either changes; done is checked
    // first, so if both are true the user finishes auth rather than being signed out.
    LaunchedEffect(ui.done, ui.sessionExpired) {
        if (ui.done) { vm.onNavigated(); nav.finishAuth() }
        else if (ui.sessionExpired) { vm.onNavigated(); nav.signOut() }
    }

    // The handlers are passed as method references, so this content only draws what the state says
    // and reports events upward.
    CreateAccountContent(
        state = ui,
        onBack = nav::back,
        onFirstName = vm::onFirstName,
        onLastName = vm::onLastName,
        onEmail = vm::onEmail,
        onReleaseNotes = vm::onReleaseNotes,
        onSubmit = vm::submit,
    )
}

/**
 * Every shown value comes from state and every edit goes out through a callback, so a field
 * changes on screen only after the caller feeds back updated state. The no-op defaults let it be
 * called with state alone.
 */
@Composable
fun CreateAccountContent(
    state: CreateAccountUiState,
    onBack: () -> Unit = {},
    onFirstName: (String) -> Unit = {},
    onLastName: (String) -> Unit = {},
    onEmail: (String) -> Unit = {},
    onReleaseNotes: (Boolean) -> Unit = {},
    onSubmit: () -> Unit = {},
) {
    AuthPage(onBack = onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Passing null as the content description leaves the icon out of accessibility
                // output; the text beside it carries the meaning.
                Icon(VerifiedCheck, null, modifier = Modifier.size(16.dp), tint = MtColors.accentLight)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The formatted phone number uses the mono font and the word " verified" uses
                    // the body font, so they are two Text nodes in one row rather than a single
                    // string.
                    Text(
                        text = PhoneNumbers.format(state.phone),
                        color = MtColors.accentLight,
                        fontSize = 12.sp,
                        fontFamily = MtFonts.mono,
                    )
                    Text(
                        text = " verified",
                        color = MtColors.accentLight,
                        fontSize = 12.sp,
                        fontFamily = MtFonts.body,
                    )
                }
            }
            Text(text = "Tell us who you are", style = MtType.h1Large)
            Text(
                text = "Shown to your team in the audit log and used for alert emails.",
                style = MtType.bodyMuted
            )
        }
        VSpace(24.dp)
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Both name fields have weight 1f, so they split the row equally. Top alignment keeps
            // their labels level when only one of them shows an error and grows taller.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                MtTextField(
                    value = state.form.firstName,
                    onValueChange = onFirstName,
                    modifier = Modifier.weight(1f),
                    label = "First name",
                    placeholder = "Jane",
                    error = state.errors.firstName,
                )
                MtTextField(
                    value = state.form.lastName,
                    onValueChange = onLastName,
                    modifier = Modifier.weight(1f),
                    label = "Last name",
                    placeholder = "Doe",
                    error = state.errors.lastName,
                )
            }
            // KeyboardType.Email only picks the soft keyboard layout; any invalid address is
            // reported back through state.errors.email.
            MtTextField(
                value = state.form.email,
                onValueChange = onEmail,
                modifier = Modifier.fillMaxWidth(),
                label = "Email",
                placeholder = "you@company.com",
                hint = "We’ll send a confirmation link. Alerts by email stay off until you confirm.",
                error = state.errors.email,
                keyboardType = KeyboardType.Email,
            )
            // Release-notes opt-in: the whole row toggles the hand-drawn checkbox.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable { onReleaseNotes(!state.form.releaseNotes) }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox itself has no click handler. The row's clickable sends the negation
                // of the current value, so the tick moves only once the new releaseNotes value
                // arrives in state.
                DesignCheckbox(checked = state.form.releaseNotes)
                Text(
                    text = "Send me release notes and security advisories for RouterOS (about once a month)",
                    color = MtColors.textSecondary,
                    fontSize = 13.sp,
                    fontFamily = MtFonts.body,
                    lineHeight = 18.85.sp,
                )
            }
            // Copying the error into a local lets the null check smart-cast it to the non-null
            // String that ErrorText takes.
            val error = state.error
            if (error != null) ErrorText(error)
            // While saving, the label switches to the progress text and loading is passed through.
            MtButton(
                text = if (state.saving) "Creating account…" else "Create account",
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth(),
                loading = state.saving,
            )
        }
        VSpace(24.dp)
        // The weighted Spacer takes up all leftover height and pushes the note to the bottom,
        // while the VSpace above keeps at least 24dp between the button and the note on short
        // screens.
        Spacer(Modifier.weight(1f))
        // The terms note sits below the flexible spacer, so it stays at the bottom of the page
        // whatever the form's height.
        AuthNote {
            Text(
                text = "By creating an account you agree to the Terms and Privacy Policy.",
                style = MtType.bodyMuted,
            )
        }
    }
}

/** A stroked check at 2.2 weight. */
private val VerifiedCheck = strokeIcon(
    "verified_check",
    "M5 12l5 5L20 7",
    strokeWidth = 2.2f
)

// A 22dp rounded square: accent-filled with a tick when checked, surface-filled
// with a border when unchecked.
@Composable
private fun DesignCheckbox(checked: Boolean) {
    // One shape is used for the clip, the fill and the border, so the accent or surface fill and
    // the outline share the same 4dp corners.
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(shape)
            .background(if (checked) MtColors.accent else MtColors.surface)
            .border(1.dp, if (checked) MtColors.accent else MtColors.border, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The tick is drawn only when checked. Its "Checked" description is announced by
        // accessibility services, while the unchecked box has no icon and no description.
        if (checked) {
            Icon(
                CheckboxTick,
                contentDescription = "Checked",
                modifier = Modifier.size(16.dp),
                tint = MtColors.onAccent,
            )
        }
    }
}

/** The checkbox's check mark — a denser (3.0) stroked tick. */
private val CheckboxTick = strokeIcon(
    "checkbox_tick",
    "M5 12l5 5L20 7",
    strokeWidth = 3f
)
