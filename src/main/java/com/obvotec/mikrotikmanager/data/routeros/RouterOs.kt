package com.obvotec.mikrotikmanager.data.routeros

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Allowed read paths: one or more lowercase segments of letters, digits and
 *  dashes, separated by `/`. Rejects the empty path and anything else. */
val READ_PATH = Regex("^[a-z0-9-]+(/[a-z0-9-]+)*$")

/** Shared empty endpoint map for implementations that track no endpoints. */
internal val NoActiveEndpoints: StateFlow<Map<String, RouterEndpoint>> = MutableStateFlow(emptyMap())

/**
 * Err is returned unchanged and f runs only on Ok. Because the function is inline, f may call
 * suspend functions.
 */
internal inline fun <T, R> RosResult<T>.map(f: (T) -> R): RosResult<R> = when (this) {
    is RosResult.Ok -> RosResult.Ok(f(value))
    is RosResult.Err -> this
}
