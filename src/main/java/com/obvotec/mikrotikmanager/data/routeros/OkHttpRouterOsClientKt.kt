package com.obvotec.mikrotikmanager.data.routeros

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// A missing key, a JSON null or a non-primitive value reads as null.
internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
/**
 * Only the exact text "true" counts. A missing key, a null or "yes" all give false.
 */
internal fun JsonObject.bool(k: String): Boolean = str(k) == "true"
/**
 * Surrounding spaces are ignored, so " 1500 " gives 1500. A value like "1.5k" gives null.
 */
internal fun JsonObject.long_(k: String): Long? = str(k)?.trim()?.toLongOrNull()
