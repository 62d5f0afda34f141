/*
 * Pairs an outage's start text with its duration text for display.
 */
package com.obvotec.mikrotikmanager.data.mock

data class Outage(val whenText: String, val duration: String)
