/*
 * Serializable wrapper holding a list of AlertEvent objects under the events key.
 */
package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EventsEnvelope(val events: List<AlertEvent>)
