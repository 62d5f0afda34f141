/*
 * Per-field profile error messages, where null marks a field with no error.
 */
package com.obvotec.mikrotikmanager.ui.screens.auth

data class ProfileErrors(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
) {
    /**
     * True only when none of the three fields holds an error.
     */
    val isValid get() = firstName == null && lastName == null && email == null
}
