/*
 * Carries one alert's display text, router name and severity for mock lists.
 */
package com.obvotec.mikrotikmanager.data.mock

data class MockAlert(
    val id: String,
    val title: String,
    val body: String,
    val router: String,
    val whenText: String,
    val severity: AlertSeverity,
)
