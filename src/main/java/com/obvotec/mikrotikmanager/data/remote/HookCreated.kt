/*
 * Bundles one AlertHook with a token string and a webhookUrl string as a single serializable
 * object.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HookCreated(val hook: AlertHook, val token: String, val webhookUrl: String)
