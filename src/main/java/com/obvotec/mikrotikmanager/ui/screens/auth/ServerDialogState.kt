/*
 * Values for a server dialog: the URL, a custom flag and optional error text.
 */
package com.obvotec.mikrotikmanager.ui.screens.auth

data class ServerDialogState(
    val url: String,
    val isCustom: Boolean,
    val error: String? = null,
)
