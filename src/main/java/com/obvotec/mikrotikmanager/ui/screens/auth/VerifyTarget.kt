package com.obvotec.mikrotikmanager.ui.screens.auth

/**
 * Triggers navigation to the verify screen once an OTP has been sent.
 * Carries only routing essentials; the code lives in [VerifyUiState].
 */
data class VerifyTarget(
    val phone: String,
    val resendInSeconds: Int,
)
