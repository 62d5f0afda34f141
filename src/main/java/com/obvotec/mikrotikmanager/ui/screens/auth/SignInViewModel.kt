/*
 * Drives the sign-in screen. It filters typed phone input, checks it, asks for a one-time code and
 * exposes every result through one state flow. A successful request puts a VerifyTarget into the
 * state, which the screen reads to navigate and then clears by calling onNavigated. A server
 * dialog, held as a nullable part of the same state, loads the current URL, checks edits against
 * allowHttpServer, and saves or resets it in the settings store. Each change goes through update
 * on the single MutableStateFlow.
 */
package com.obvotec.mikrotikmanager.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvotec.mikrotikmanager.data.auth.AuthRepository
import com.obvotec.mikrotikmanager.data.auth.PhoneNumbers
import com.obvotec.mikrotikmanager.data.remote.ApiResult
import com.obvotec.mikrotikmanager.data.remote.OtpRequested
import com.obvotec.mikrotikmanager.data.session.ServerUrls
import com.obvotec.mikrotikmanager.data.session.SettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SignInViewModel(
    private val auth: AuthRepository,
    private val settings: SettingsStore,
    private val allowHttpServer: Boolean,
) : ViewModel() {

    private val _state = MutableStateFlow(SignInUiState())
    val state: StateFlow<SignInUiState> = _state.asStateFlow()

    fun onPhoneChange(value: String) {
        // Keep only digits and spaces; normalization handles the rest on submit.
        val filtered = value.filter { it.isDigit() || it == ' ' }.take(16)
        _state.update { it.copy(phone = filtered, error = null) }
    }

    fun sendCode() {
        val current = _state.value
        // This stops a second tap from starting a duplicate request while one is in flight.
        if (current.loading) return

        val normalized = PhoneNumbers.normalize(current.phone)
        if (normalized == null) {
            _state.update { it.copy(error = "Enter your mobile number, e.g. 912 345 6789.") }
            return
        }

        // Loading is set before launching, so any call made before the request returns hits the
        // early return above.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.requestOtp(normalized)) {
                is ApiResult.Err -> _state.update {
                    it.copy(loading = false, error = result.error.userMessage())
                }
                is ApiResult.Ok -> {
                    val otp: OtpRequested = result.value
                    _state.update {
                        // The phone number comes from the server response, not from the typed
                        // text.
                        it.copy(
                            loading = false,
                            next = VerifyTarget(
                                phone = otp.phone,
                                resendInSeconds = otp.resendInSeconds,
                            ),
                        )
                    }
                }
            }
        }
    }

    /** Called once navigation to the verify screen has been performed. */
    fun onNavigated() {
        // Clearing next means the same target is not acted on again.
        _state.update { it.copy(next = null) }
    }

    // ---- Server picker ----

    fun openServerDialog() {
        viewModelScope.launch {
            // Because first() suspends for one value, the dialog appears only after the setting
            // has been read.
            val custom = settings.isCustomServer.first()
            _state.update {
                it.copy(
                    serverDialog = ServerDialogState(
                        url = settings.serverUrl(),
                        isCustom = custom,
                    ),
                )
            }
        }
    }

    fun onServerUrlChange(value: String) {
        // Editing clears the last validation error; if no dialog is open, serverDialog stays null.
        _state.update { it.copy(serverDialog = it.serverDialog?.copy(url = value, error = null)) }
    }

    fun dismissServerDialog() {
        _state.update { it.copy(serverDialog = null) }
    }

    /** Validates the typed URL and applies it; the default URL is stored as no override. */
    fun saveServerUrl() {
        val dialog = _state.value.serverDialog ?: return
        val normalized = ServerUrls.normalize(dialog.url, allowHttp = allowHttpServer)
        if (normalized == null) {
            val msg = if (allowHttpServer) {
                "Enter a full URL, e.g. https://mtm.example.com/api/v1"
            } else {
                "Enter a full https:// URL, e.g. https://mtm.example.com/api/v1"
            }
            _state.update { it.copy(serverDialog = dialog.copy(error = msg)) }
            return
        }
        viewModelScope.launch {
            settings.setServerUrl(
                if (normalized == settings.defaultServerUrl) null else normalized,
            )
            // The dialog closes and the sign-in error clears only after the new URL has been
            // written.
            _state.update { it.copy(serverDialog = null, error = null) }
        }
    }

    fun resetServerUrl() {
        viewModelScope.launch {
            settings.setServerUrl(null)
            _state.update { it.copy(serverDialog = null, error = null) }
        }
    }
}
