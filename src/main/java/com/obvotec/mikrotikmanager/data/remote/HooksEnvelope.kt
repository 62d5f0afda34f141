/*
 * Wraps a list of AlertHook under the key hooks, so a whole list serializes as one object.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HooksEnvelope(val hooks: List<AlertHook>)
