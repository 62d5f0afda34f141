/*
 * Keeps the app's non-secret settings (API base URL, selected router id, per-router alert-hook
 * ids) in one Preferences DataStore. Reads are Flows mapped from the store's data, or the first
 * value for one-shot callers. Writes go through edit, where null removes the key instead of
 * storing a value.
 */
package com.obvotec.mikrotikmanager.data.session

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.obvotec.mikrotikmanager.data.alerts.AlertHookStore
import com.obvotec.mikrotikmanager.data.routeros.SelectedRouterStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Non-secret user settings in DataStore Preferences.
 */
class SettingsStore internal constructor(
    private val dataStore: DataStore<Preferences>,
    val defaultServerUrl: String,
) : SelectedRouterStore, AlertHookStore {
    /**
     * Falls back to defaultServerUrl while the key is absent, for example after
     * setServerUrl(null).
     */
    val serverUrl: Flow<String> = dataStore.data.map { it[SERVER_URL] ?: defaultServerUrl }

    /** `true` only when the user has explicitly overridden the API base URL. */
    val isCustomServer: Flow<Boolean> = dataStore.data.map { it[SERVER_URL] != null }

    /** The currently selected router id, or null when none is selected. */
    override val selectedRouterId: Flow<String?> = dataStore.data.map { it[SELECTED_ROUTER] }

    /**
     * Returns the current value once and stops collecting.
     */
    suspend fun serverUrl(): String = serverUrl.first()

    /**
     * Null clears the override, so serverUrl reverts to the default and isCustomServer becomes
     * false.
     */
    suspend fun setServerUrl(url: String?) {
        dataStore.edit { prefs ->
            if (url == null) prefs.remove(SERVER_URL) else prefs[SERVER_URL] = url
        }
    }

    override suspend fun setSelectedRouterId(id: String?) {
        dataStore.edit { prefs ->
            if (id == null) prefs.remove(SELECTED_ROUTER) else prefs[SELECTED_ROUTER] = id
        }
    }

    /**
     * Per-router alert-hook id, stored under the key `alert_hook_$routerId`.
     */
    override suspend fun alertHookId(routerId: String): String? =
        dataStore.data.first()[stringPreferencesKey("$ALERT_HOOK_PREFIX$routerId")]

    override suspend fun setAlertHookId(routerId: String, hookId: String?) {
        // Must match the key that alertHookId reads: routerId "r1" maps to "alert_hook_r1".
        val key = stringPreferencesKey("$ALERT_HOOK_PREFIX$routerId")
        dataStore.edit { prefs ->
            if (hookId == null) prefs.remove(key) else prefs[key] = hookId
        }
    }

    private companion object {
        /** Alert hook key prefix. */
        const val ALERT_HOOK_PREFIX = "alert_hook_"

        /**
         * These names are the stored keys, so renaming them would leave earlier saved values
         * unread.
         */
        val SERVER_URL: Preferences.Key<String> = stringPreferencesKey("server_url")
        val SELECTED_ROUTER: Preferences.Key<String> = stringPreferencesKey("selected_router_id")
    }
}
