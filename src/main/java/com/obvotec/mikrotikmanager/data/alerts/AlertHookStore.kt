package com.obvotec.mikrotikmanager.data.alerts

/** Remembers the hosted hook created for a router. Keyed by router id. */
interface AlertHookStore {
    suspend fun alertHookId(routerId: String): String?
    suspend fun setAlertHookId(routerId: String, hookId: String?)
}
