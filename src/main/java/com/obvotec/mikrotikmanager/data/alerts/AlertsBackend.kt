/*
 * Declares suspending calls to the hosted alert service that list, create, update, delete and test
 * hooks and read their events, each wrapped in an ApiResult.
 */
package com.obvotec.mikrotikmanager.data.alerts

import com.obvotec.mikrotikmanager.data.remote.AlertEvent
import com.obvotec.mikrotikmanager.data.remote.AlertHook
import com.obvotec.mikrotikmanager.data.remote.ApiResult
import com.obvotec.mikrotikmanager.data.remote.CreateHookBody
import com.obvotec.mikrotikmanager.data.remote.HookCreated
import com.obvotec.mikrotikmanager.data.remote.UpdateHookBody

/** Hosted alert-hook operations: hooks and their events. */
interface AlertsBackend {
    suspend fun alertHooks(): ApiResult<List<AlertHook>>
    /**
     * Creation yields a HookCreated, while an update returns the full AlertHook.
     */
    suspend fun createAlertHook(body: CreateHookBody): ApiResult<HookCreated>
    suspend fun updateAlertHook(id: String, body: UpdateHookBody): ApiResult<AlertHook>
    suspend fun deleteAlertHook(id: String): ApiResult<Unit>
    /**
     * A test yields a single AlertEvent.
     */
    suspend fun testAlertHook(id: String): ApiResult<AlertEvent>
    /**
     * Callers that omit limit ask for 50 events.
     */
    suspend fun alertEvents(limit: Int = 50): ApiResult<List<AlertEvent>>
}
