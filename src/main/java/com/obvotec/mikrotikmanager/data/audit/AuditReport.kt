/*
 * Bundles one router's audit result; count tallies the findings of one severity by scanning the
 * whole list on each call.
 */
package com.obvotec.mikrotikmanager.data.audit

data class AuditReport(
    val routerName: String,
    val version: String?,
    val board: String?,
    val findings: List<Finding>,
    val inputProtected: Boolean,
    val serviceSummary: List<String>,
) {
    fun count(s: Severity) = findings.count { it.severity == s }
}
