/*
 * Gathers one optional message per form field; the form is valid only when all four are null.
 */
package com.obvotec.mikrotikmanager.data

data class RouterFormErrors(
    val name: String? = null,
    val host: String? = null,
    val port: String? = null,
    val localHost: String? = null,
) {
    val isValid: Boolean get() = name == null && host == null && port == null && localHost == null
}
