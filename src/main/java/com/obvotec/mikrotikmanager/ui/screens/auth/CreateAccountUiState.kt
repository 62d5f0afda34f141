package com.obvotec.mikrotikmanager.ui.screens.auth

/**
 * Immutable snapshot. done and sessionExpired are one-shot flags that onNavigated clears.
 */
data class CreateAccountUiState(
    val phone: String = "",
    val form: ProfileForm = ProfileForm(),
    val errors: ProfileErrors = ProfileErrors(),
    val saving: Boolean = false,
    /** A user-facing failure message. */
    val error: String? = null,
    /** The profile was saved — navigate into the app. */
    val done: Boolean = false,
    /** The session is gone — re-enter credentials. */
    val sessionExpired: Boolean = false,
)
