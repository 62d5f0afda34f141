package com.obvotec.mikrotikmanager.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvotec.mikrotikmanager.data.auth.AuthRepository
import com.obvotec.mikrotikmanager.data.remote.ApiError
import com.obvotec.mikrotikmanager.data.remote.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Number of digits an OTP code must contain before verification is attempted. */
const val OTP_LENGTH = 5

/**
 * Drives the OTP verification screen: manages the typed code, the verify
 * call, and resending the code with a resend countdown.
 */
class VerifyViewModel(
    phone: String,
    resendInSeconds: Int,
    private val auth: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(
        VerifyUiState(phone = phone, resendIn = resendInSeconds),
    )
    val state: StateFlow<VerifyUiState> = _state.asStateFlow()

    private var countdown: Job? = null

    init {
        startCountdown(resendInSeconds)
    }

    /** Updates the entered code, keeping digits only (capped at 5), and auto-verifies. */
    fun onCodeChange(value: String) {
        // Edits are ignored while a request is in flight, so the code cannot change under a
        // pending verify.
        if (_state.value.verifying) return
        val digits = value.filter { it.isDigit() }.take(OTP_LENGTH)
        // An empty value keeps the current error, so clearing the field after a rejected code
        // still shows why it was rejected.
        _state.update { it.copy(code = digits, error = if (digits.isEmpty()) it.error else null) }
        if (digits.length == OTP_LENGTH) verify()
    }

    /** Verifies the current code, navigating via [VerifyUiState.outcome] on success. */
    fun verify() {
        val current = _state.value
        if (current.verifying) return
        if (current.code.length != OTP_LENGTH) {
            _state.update { it.copy(error = "Enter the 5-digit code from the SMS.") }
            return
        }

        // Setting the flag before launching makes repeat calls return early until the result
        // arrives.
        _state.update { it.copy(verifying = true, error = null) }
        viewModelScope.launch {
            // Uses the snapshot taken before the flag was set, so the phone and code sent are
            // exactly what was checked above.
            when (val result = auth.verify(current.phone, current.code)) {
                is ApiResult.Ok -> _state.update {
                    it.copy(
                        verifying = false,
                        outcome = if (result.value) VerifyOutcome.NewUser else VerifyOutcome.ExistingUser,
                    )
                }
                is ApiResult.Err -> _state.update {
                    it.copy(
                        verifying = false,
                        // Allow the user to try again if the code was wrong/expired.
                        code = if (result.error is ApiError.InvalidCode || result.error is ApiError.CodeExpired) "" else it.code,
                        error = result.error.userMessage(),
                    )
                }
            }
        }
    }

    /** Resends the OTP code for this phone number, then restarts the resend cooldown. */
    fun resend() {
        val current = _state.value
        // Resend is refused while the cooldown runs or a resend is in flight.
        if (current.resendIn > 0 || current.resending) return

        _state.update { it.copy(resending = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.requestOtp(current.phone)) {
                is ApiResult.Ok -> {
                    _state.update { it.copy(resending = false, code = "") }
                    startCountdown(result.value.resendInSeconds)
                }
                is ApiResult.Err -> {
                    _state.update { it.copy(resending = false, error = result.error.userMessage()) }
                    // If we were rate limited, honour the suggested retry interval.
                    (result.error as? ApiError.RateLimited)?.let { startCountdown(it.retryAfterSeconds) }
                }
            }
        }
    }

    /** Call once navigation to the next screen has happened, so it won't fire again. */
    fun onNavigated() {
        _state.update { it.copy(outcome = null) }
    }

    private fun startCountdown(seconds: Int) {
        // Cancelling first prevents two loops from each subtracting a second per tick.
        countdown?.cancel()
        // A negative value becomes 0, so the loop below never runs and resend is available at
        // once.
        _state.update { it.copy(resendIn = seconds.coerceAtLeast(0)) }
        countdown = viewModelScope.launch {
            // The loop re-reads the state on every tick. For example, 3 seconds gives three
            // one-second ticks: 3, 2, 1, 0.
            while (_state.value.resendIn > 0) {
                delay(1_000)
                _state.update { it.copy(resendIn = it.resendIn - 1) }
            }
        }
    }
}
