package com.obvotec.mikrotikmanager.ui.screens.auth

/**
 * UI state for the OTP verification screen.
 *
 * @param outcome set once the code has been accepted.
 */
data class VerifyUiState(
    val phone: String,
    val code: String = "",
    val resendIn: Int = 0,
    val verifying: Boolean = false,
    val resending: Boolean = false,
    val error: String? = null,
    val outcome: VerifyOutcome? = null,
)
