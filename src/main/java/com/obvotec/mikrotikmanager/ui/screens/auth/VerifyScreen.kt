/*
 * Drives the SMS-code step of sign-in. VerifyScreen gets a VerifyViewModel from the current owner,
 * collects its state with lifecycle awareness, and navigates when the state carries an outcome.
 * VerifyContent holds no state: it draws everything from VerifyUiState and sends edits, verify and
 * resend taps back through callbacks that default to no-ops. OtpBoxes shows one code string as
 * five digit boxes over a single hidden text field, so that string alone decides what each box
 * displays.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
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
import com.obvotec.mikrotikmanager.ui.components.VSpace
import com.obvotec.mikrotikmanager.ui.components.fieldShape
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.navigation.Routes
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * Verify screen: 5-digit SMS code with a resend countdown; "change" goes back
 * to the number entry.
 */
@Composable
fun VerifyScreen(nav: Nav, phone: String, resendInSeconds: Int) {
    // The container is read during composition so the initializer lambda can pass its
    // authRepository to the ViewModel when the ViewModel is first created.
    val container = appContainer()
    val viewModel: VerifyViewModel = viewModel(
        factory = viewModelFactory {
            // viewModel() returns the instance already held by the current owner, so a later
            // change to phone or resendInSeconds does not rebuild the ViewModel with the new values.
            initializer { VerifyViewModel(phone, resendInSeconds, container.authRepository) }
        },
    )
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The effect restarts each time outcome changes. For either non-null outcome it calls
    // onNavigated before leaving the screen: NewUser goes on to account creation, and ExistingUser
    // ends the auth flow. The null branch does nothing, so an empty outcome never navigates.
    LaunchedEffect(state.outcome) {
        when (state.outcome) {
            VerifyOutcome.NewUser -> { viewModel.onNavigated(); nav.go(Routes.CreateAccount) }
            VerifyOutcome.ExistingUser -> { viewModel.onNavigated(); nav.finishAuth() }
            null -> {}
        }
    }

    VerifyContent(
        state = state,
        onBack = nav::back,
        onCodeChange = viewModel::onCodeChange,
        onVerify = viewModel::verify,
        onResend = viewModel::resend,
    )
}

/**
 * Stateless body of the screen. Every value comes from state, and every user action goes out
 * through a callback.
 */
@Composable
fun VerifyContent(
    state: VerifyUiState,
    onBack: () -> Unit = {},
    onCodeChange: (String) -> Unit = {},
    onVerify: () -> Unit = {},
    onResend: () -> Unit = {},
) {
    AuthPage(onBack = onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Enter the code", style = MtType.h1Large)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Sent by SMS to ", style = MtType.bodyMuted)
                Text(PhoneNumbers.format(state.phone), style = MtType.body.copy(fontFamily = MtFonts.mono))
                Text(" · ", style = MtType.bodyMuted)
                Text(
                    "change",
                    style = MtType.body.copy(color = MtColors.link),
                    modifier = Modifier.clickable(onClick = onBack),
                )
            }
        }

        VSpace(28.dp)
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(verticalArrangement = Arrangement.Top) {
                Text("5-digit code", style = MtType.label)
                VSpace(8.dp)
                // The boxes take error styling whenever state.error is non-null, whatever its
                // text.
                OtpBoxes(code = state.code, isError = state.error != null, onCodeChange = onCodeChange)
                state.error?.let { VSpace(8.dp); ErrorText(it) }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Code fills in automatically from SMS", style = MtType.label)
                // The Resend link shows only when the countdown has reached zero or below and no
                // resend is in progress. In every other case the muted label shows instead.
                if (state.resendIn <= 0 && !state.resending) {
                    Text(
                        "Resend",
                        color = MtColors.link,
                        fontFamily = MtFonts.mono,
                        fontSize = 13.sp,
                        modifier = Modifier.clickable(onClick = onResend),
                    )
                } else {
                    // "Sending…" wins while a resend is running. Otherwise this branch is only
                    // reached with resendIn above zero, shown as minutes and zero-padded seconds.
                    // For example, 75 gives "Resend in 1:15" and 9 gives "Resend in 0:09".
                    val label = when {
                        state.resending -> "Sending…"
                        else -> "Resend in %d:%02d".format(state.resendIn / 60, state.resendIn % 60)
                    }
                    Text(label, color = MtColors.textMuted, fontFamily = MtFonts.mono, fontSize = 13.sp)
                }
            }

            // One flag, verifying, drives both the label and the button's loading state.
            MtButton(
                text = if (state.verifying) "Verifying…" else "Verify",
                onClick = onVerify,
                modifier = Modifier.fillMaxWidth(),
                loading = state.verifying,
            )
        }

        VSpace(28.dp)
        // The weighted spacer takes the leftover space along AuthPage's layout axis, which pushes
        // the note to the end.
        Spacer(Modifier.weight(1f))
        AuthNote {
            Text(
                "For demo: any 5-digit code works. The call to Iraqi Telecom rate-limits to 3 wrong tries per day.",
                lineHeight = MtType.lineHeight(12).sp,
                style = MtType.meta,
            )
        }
    }
}

/**
 * Only the number of boxes depends on this value. The text field passes every edit to onCodeChange
 * untrimmed, so any length limit is left to that callback.
 */
private const val CODE_LENGTH = 5

/**
 * Five 60dp-tall boxes driven by a single hidden [BasicTextField]. The next
 * empty box gets the accent border; on error the other boxes get the danger
 * border.
 */
@Composable
private fun OtpBoxes(code: String, isError: Boolean, onCodeChange: (String) -> Unit) {
    // The value always comes from the caller's code, so the boxes show the accepted state rather
    // than raw keystrokes. The NumberPassword keyboard asks the system for a digit keypad.
    BasicTextField(
        value = code,
        onValueChange = onCodeChange,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        cursorBrush = SolidColor(MtColors.accent),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box {
                // The real input stays invisible; the boxes below show the digits.
                Box(modifier = Modifier.size(1.dp).alpha(0f)) { inner() }
                // The boxes share the width equally through weight(1f), with 10dp gaps between
                // them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(CODE_LENGTH) { index ->
                        val digit = code.getOrNull(index)?.toString()
                        // The active box is the one whose index equals the code length. For
                        // example, code "12" highlights the third box (index 2). A code of five or
                        // more characters highlights no box, and only its first five characters
                        // appear.
                        val isActive = index == code.length
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(60.dp)
                                .clip(fieldShape)
                                .background(MtColors.surface)
                                .border(
                                    width = 1.dp,
                                    color = when {
                                        // Accent is checked before error, so the next empty box
                                        // keeps its accent border even while an error is shown.
                                        isActive -> MtColors.accent          // next box to fill
                                        isError -> MtColors.dangerBorder     // tint on a bad code
                                        else -> MtColors.border
                                    },
                                    shape = fieldShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Boxes past the end of the code get a null digit from getOrNull and
                            // show empty text.
                            Text(
                                text = digit ?: "",
                                color = MtColors.text,
                                fontFamily = MtFonts.mono,
                                fontSize = 24.sp,
                            )
                        }
                    }
                }
            }
        },
    )
}
