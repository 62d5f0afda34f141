package com.obvotec.mikrotikmanager.data.remote

/** Minimal success/failure carrier used by the remote data source. */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    /**
     * Typed as ApiResult<Nothing>, so an Err fits any T and map can return it unchanged.
     */
    data class Err(val error: ApiError) : ApiResult<Nothing>
}
