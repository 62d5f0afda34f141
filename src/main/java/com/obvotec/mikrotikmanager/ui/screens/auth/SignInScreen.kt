/*
 * Renders the phone-number sign-in screen and connects it to its view model. SignInScreen obtains
 * a SignInViewModel built from the app container's auth repository and settings store, collects
 * its state, and passes values and callbacks into the stateless SignInContent. Typed digits go
 * through onPhoneChange to the view model and return as state.phone. When the state carries a next
 * target, a keyed effect consumes it and navigates to the verify route. The server URL dialog is
 * driven the same way: it is shown while state.serverDialog is non-null and reports every edit or
 * choice back to the view model.
 */
package com.obvotec.mikrotikmanager.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.ui.components.ButtonKind
import com.obvotec.mikrotikmanager.ui.components.ErrorText
import com.obvotec.mikrotikmanager.ui.components.MtButton
import com.obvotec.mikrotikmanager.ui.components.MtIcons
import com.obvotec.mikrotikmanager.ui.components.fieldShape
import com.obvotec.mikrotikmanager.ui.components.strokeIcon
import com.obvotec.mikrotikmanager.ui.components.svgRect
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.navigation.Routes
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType

// Stroke SVG of the logo tile mark: a router (rounded rect) + indicator
// marks.
private val LogoIcon = strokeIcon(
    name = "logo_router",
    svgRect(3f, 13f, 18f, 7f, 2f),
    "M7 16.5h.01M11 16.5h.01M8 13V9M16 13V6",
    strokeWidth = 2f,
)

/** Stateful wrapper: wires [SignInViewModel] to the pure [SignInContent]. */
@Composable
fun SignInScreen(nav: Nav) {
    val container = appContainer()
    // The factory lambda runs only when no SignInViewModel exists yet for this owner, so
    // recompositions and configuration changes reuse the same instance and state.
    val viewModel: SignInViewModel = viewModel {
        SignInViewModel(
            auth = container.authRepository,
            settings = container.settingsStore,
            false,
        )
    }
    // Collection pauses while the lifecycle is below STARTED, so state changes are not collected
    // while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Navigate to Verify once the code is sent, then consume the event.
    LaunchedEffect(state.next) {
        // The effect is keyed on state.next, so it reruns only when that value changes, and a null
        // value does nothing. The view model is told before navigating so the pending target is
        // consumed ahead of the route change.
        state.next?.let { next ->
            viewModel.onNavigated()
            // The phone number and resend countdown travel as route arguments rather than shared
            // state.
            nav.go(Routes.verify(phone = next.phone, resendInSeconds = next.resendInSeconds))
        }
    }

    SignInContent(
        state = state,
        onPhoneChange = viewModel::onPhoneChange,
        onSendCode = viewModel::sendCode,
        onOwnServer = viewModel::openServerDialog,
        onTerms = { nav.go(Routes.Plans) },
    )

    // The dialog has no visibility flag of its own; dismissing, saving or resetting must clear
    // serverDialog in the view model for it to disappear.
    state.serverDialog?.let { dialog ->
        ServerUrlDialog(
            state = dialog,
            onUrlChange = viewModel::onServerUrlChange,
            onSave = viewModel::saveServerUrl,
            onReset = viewModel::resetServerUrl,
            onDismiss = viewModel::dismissServerDialog,
        )
    }
}

/** Pure content rendering for the phone sign-in screen. */
@Composable
fun SignInContent(
    state: SignInUiState,
    onPhoneChange: (String) -> Unit = {},
    onSendCode: () -> Unit = {},
    onOwnServer: () -> Unit = {},
    onTerms: () -> Unit = {},
) {
    AuthPage(
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
    ) {
        // This spacer and the one below the form split the leftover height equally, which keeps
        // the form block vertically centred and pushes the legal text to the bottom.
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(28.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // 64dp app-accent tile with the router mark
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(MtColors.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        LogoIcon,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = MtColors.onAccent,
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The explicit line break fixes where the heading wraps instead of leaving it
                    // to the available width.
                    Text("Sign in or create\nan account", style = MtType.h1Large)
                    Text(
                        "We’ll send a one-time code by SMS. No password to remember.",
                        style = MtType.bodyMuted,
                    )
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Mobile number", style = MtType.label)
                    // Top alignment works because the country pill and the phone field's
                    // decoration are both 52dp tall, so their edges line up.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The "+98" prefix is display-only. Nothing here combines it with
                        // state.phone.
                        CountryCodeButton()
                        // The field draws its red border whenever any error is present, not only
                        // errors about the number. The keyboard's Send action calls the same
                        // onSendCode as the button.
                        PhoneField(
                            value = state.phone,
                            onValueChange = onPhoneChange,
                            isError = state.error != null,
                            onSend = onSendCode,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // The error text sits inside the 6dp column under the input row, so its
                    // appearance pushes the Send button down.
                    state.error?.let { ErrorText(it) }
                }
                // The label and the spinner both follow state.loading, so the button's look
                // depends on the view model's flag.
                MtButton(
                    text = if (state.loading) "Sending code\u2026" else "Send code",
                    onClick = onSendCode,
                    modifier = Modifier.fillMaxWidth(),
                    loading = state.loading,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Equal weights on the two hairlines give them the same width on either side of
                // "or".
                Box(Modifier.weight(1f).height(1.dp).background(MtColors.border))
                Text(
                    "or",
                    color = MtColors.textMuted,
                    fontSize = 12.sp,
                    fontFamily = MtFonts.body,
                )
                Box(Modifier.weight(1f).height(1.dp).background(MtColors.border))
            }

            // This button only asks the view model to open the server dialog. What gets shown is
            // decided by state.serverDialog above.
            MtButton(
                text = "Connect to my own server",
                onClick = onOwnServer,
                modifier = Modifier.fillMaxWidth(),
                kind = ButtonKind.Secondary,
                icon = MtIcons.server,
            )
        }

        Spacer(Modifier.weight(1f))
        // The whole paragraph is a single click target. The link-coloured spans are styling only,
        // so a tap anywhere calls onTerms.
        Text(
            buildAnnotatedString {
                append("By continuing you agree to the ")
                withStyle(SpanStyle(color = MtColors.link)) { append("Terms") }
                append(" and ")
                withStyle(SpanStyle(color = MtColors.link)) { append("Privacy policy") }
                append(". Router credentials never leave your device.")
            },
            style = MtType.small.copy(textAlign = TextAlign.Center),
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onTerms),
        )
    }
}

/** Non-interactive Iran-only country-code pill. */
@Composable
private fun CountryCodeButton() {
    // The fixed 52dp height matches PhoneField's decoration box so the pill and the field align in
    // the row.
    Row(
        modifier = Modifier
            .height(52.dp)
            .clip(fieldShape)
            .background(MtColors.surface)
            .border(1.dp, MtColors.border, fieldShape)
            .clickable { }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "+98",
            color = MtColors.text,
            fontSize = 15.sp,
            fontFamily = MtFonts.mono,
        )
        Icon(
            MtIcons.chevronDown,
            contentDescription = "Country code",
            modifier = Modifier.size(14.dp),
            tint = MtColors.textMuted,
        )
    }
}

/**
 * Draws a single-line phone input with a 52dp bordered frame, a muted placeholder and a Send IME
 * action, passing every edit straight to onValueChange.
 */
@Composable
private fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    onSend: () -> Unit = {},
) {
    // The placeholder copies this style with only the colour changed, so the hint and the typed
    // digits share the same font and letter spacing.
    val style = TextStyle(
        color = MtColors.text,
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = MtFonts.mono,
        letterSpacing = 0.68.sp,
    )
    // The phone keyboard type only changes the on-screen keyboard. Whatever text arrives is
    // forwarded unchanged, with no filtering or formatting here.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = style,
        singleLine = true,
        cursorBrush = SolidColor(MtColors.accent),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Send,
        ),
        keyboardActions = KeyboardActions(onSend = { onSend() }),
        modifier = modifier,
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(fieldShape)
                    .background(MtColors.surface)
                    .border(
                        1.dp,
                        if (isError) MtColors.dangerBorder else MtColors.border,
                        fieldShape,
                    )
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn only while the value is empty and sits in the same box
                // as the real text, so the first keystroke replaces it.
                if (value.isEmpty()) {
                    Text("912 000 0000", style = style.copy(color = MtColors.textMuted.copy(alpha = 0.7f)))
                }
                // The inner field must be invoked for the editable text and cursor to render at
                // all. Placing it after the placeholder draws it on top.
                inner()
            }
        },
    )
}
