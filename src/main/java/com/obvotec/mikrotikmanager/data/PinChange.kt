/*
 * Keep leaves a pinned certificate unchanged; Replace sets a new one, possibly null.
 */
package com.obvotec.mikrotikmanager.data

sealed interface PinChange {
    data object Keep : PinChange
    data class Replace(val sha256: String?) : PinChange
}
