/*
 * Defines the three history spans, each carrying its display label.
 */
package com.obvotec.mikrotikmanager.data.mock

enum class HistoryRange(val label: String) { Day("Day"), Week("Week"), Month("Month") }
