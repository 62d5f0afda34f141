package com.obvotec.mikrotikmanager.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvotec.mikrotikmanager.data.auth.AuthRepository
import com.obvotec.mikrotikmanager.data.remote.ApiError
import com.obvotec.mikrotikmanager.data.remote.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private val EmailRegex = Regex("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

private fun validateName(value: String, label: String): String? = when {
    value.isBlank() -> "$label is required"
    // Blankness is checked first, so whitespace-only input is reported as required. The
    // 50-character cap counts the trimmed text.
    value.trim().length > 50 -> "$label must be at most 50 characters"
    else -> null
}

/**
 * Pure validation. First name, last name and email are all required.
 */
internal fun ProfileForm.validate(): ProfileErrors {
    // Trimmed so surrounding spaces neither fail the pattern nor count toward the 254 cap.
    val email = this.email.trim()
    return ProfileErrors(
        firstName = validateName(firstName, "First name"),
        lastName = validateName(lastName, "Last name"),
        email = when {
            email.isEmpty() -> "Email is required"
            email.length > 254 || !EmailRegex.matches(email) -> "Enter a valid email address"
            else -> null
        },
    )
}

class CreateAccountViewModel(
    private val auth: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(CreateAccountUiState())
    val state: StateFlow<CreateAccountUiState> = _state.asStateFlow()

    init {
        // Pre-fill the phone and any stored profile values from the current session.
        // If no session is stored we quietly leave the form empty.
        viewModelScope.launch {
            val user = auth.currentSession()?.user ?: return@launch
            _state.update {
                it.copy(
                    phone = user.phone,
                    // Don't clobber anything the user has already started typing
                    // (the prefill is async and can land after first-frame edits).
                    form = it.form.copy(
                        firstName = it.form.firstName.ifEmpty { user.firstName.orEmpty() },
                        lastName = it.form.lastName.ifEmpty { user.lastName.orEmpty() },
                        email = it.form.email.ifEmpty { user.email.orEmpty() },
                    ),
                )
            }
        }
    }

    fun onFirstName(v: String) = edit { it.copy(firstName = v) }
    fun onLastName(v: String) = edit { it.copy(lastName = v) }
    fun onEmail(v: String) = edit { it.copy(email = v) }
    fun onReleaseNotes(v: Boolean) = edit { it.copy(releaseNotes = v) }

    /**
     * Any edit clears the inline field errors and the generic error message so they
     * don't linger once the user starts correcting the form.
     */
    private inline fun edit(crossinline f: (ProfileForm) -> ProfileForm) {
        _state.update { it.copy(form = f(it.form), errors = ProfileErrors(), error = null) }
    }

    fun submit() {
        // The request sends this snapshot, so edits made while saving change the form shown but
        // not what is sent.
        val current = _state.value
        if (current.saving) return
        val errors = current.form.validate()
        if (!errors.isValid) {
            _state.update { it.copy(errors = errors) }
            return
        }
        // Setting saving before the launch makes the guard above reject a second tap at once, not
        // only after the coroutine starts.
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            // Send the trimmed values that were just validated.
            val result = auth.updateProfile(
                current.form.firstName.trim(),
                current.form.lastName.trim(),
                current.form.email.trim(),
                current.form.releaseNotes,
            )
            // Every branch resets saving, so the form is usable again after any outcome.
            when (result) {
                is ApiResult.Ok ->
                    _state.update { it.copy(saving = false, done = true) }
                is ApiResult.Err -> when (val err = result.error) {
                    is ApiError.Unauthorized ->
                        _state.update { it.copy(saving = false, sessionExpired = true) }
                    is ApiError.InvalidRequest -> {
                        // Map an email complaint inline so it appears under the email
                        // field; otherwise show the message.
                        val msg = err.message
                        // Any server message containing "email", in any case, is replaced by the
                        // fixed inline text, and the server's wording is dropped.
                        if (msg != null && msg.contains("email", ignoreCase = true)) {
                            _state.update {
                                it.copy(
                                    saving = false,
                                    errors = ProfileErrors(email = "Enter a valid email address"),
                                )
                            }
                        } else {
                            _state.update { it.copy(saving = false, error = err.userMessage()) }
                        }
                    }
                    else -> _state.update { it.copy(saving = false, error = err.userMessage()) }
                }
            }
        }
    }

    /**
     * done and sessionExpired stay true until this is called after acting on them.
     */
    fun onNavigated() = _state.update { it.copy(done = false, sessionExpired = false) }
}
