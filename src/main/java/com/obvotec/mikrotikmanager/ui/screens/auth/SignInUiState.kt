/*
 * Sign-in screen state, starting with an empty phone, not loading, and with no error, dialog or
 * target.
 */
package com.obvotec.mikrotikmanager.ui.screens.auth

data class SignInUiState(
    val phone: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val serverDialog: ServerDialogState? = null,
    val next: VerifyTarget? = null,
)
