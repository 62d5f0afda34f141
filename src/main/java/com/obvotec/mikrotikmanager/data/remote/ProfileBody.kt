/*
 * Serializable record holding first name, last name, email and a release-notes flag.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProfileBody(
    val firstName: String,
    val lastName: String,
    val email: String,
    val releaseNotes: Boolean
)
