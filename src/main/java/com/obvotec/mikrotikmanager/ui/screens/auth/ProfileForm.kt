/*
 * Holds the profile form's editable values; the text fields start as empty strings.
 */
package com.obvotec.mikrotikmanager.ui.screens.auth

data class ProfileForm(
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    // checked by default
    val releaseNotes: Boolean = true,
)
