/*
 * Severity levels carried by the alerts in AlertsMock.
 */
package com.obvotec.mikrotikmanager.data.mock

enum class AlertSeverity { Critical, Warning, Caution }
