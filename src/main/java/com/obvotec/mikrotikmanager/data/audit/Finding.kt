/*
 * One audit finding with its severity; fix stays null unless a remedy is supplied.
 */
package com.obvotec.mikrotikmanager.data.audit

data class Finding(
    val id: String,
    val severity: Severity,
    val title: String,
    val detail: String,
    val fix: String? = null,
)
