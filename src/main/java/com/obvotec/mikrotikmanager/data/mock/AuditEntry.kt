/*
 * One audit-log row describing a change, its origin, the target router, the command text and
 * whether it can be reverted.
 */
package com.obvotec.mikrotikmanager.data.mock

data class AuditEntry(
    val id: Int,
    val kind: AuditKind,
    val what: String,
    val who: String,
    val via: String,
    val router: String,
    val time: String,
    val cmd: String,
    val revertable: Boolean,
)
