package com.obvotec.mikrotikmanager.data.routeros

/** The result of any router call. */
sealed interface RosResult<out T> {
    data class Ok<T>(val value: T) : RosResult<T>
    /**
     * Because T is `out`, Err carries no value and fits any RosResult<T>.
     */
    data class Err(val error: RosError) : RosResult<Nothing>
}
