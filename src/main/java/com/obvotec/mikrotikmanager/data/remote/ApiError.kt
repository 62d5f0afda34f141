package com.obvotec.mikrotikmanager.data.remote

/** Typed view over backend error responses. */
sealed interface ApiError {
    /**
     * Cases without data are singletons, so when-branches match them by type alone.
     */
    data object InvalidPhone : ApiError
    data object InvalidCode : ApiError
    data object CodeExpired : ApiError
    data object Unauthorized : ApiError
    data object ProfileRequired : ApiError
    data object SmsFailed : ApiError
    data class RateLimited(val retryAfterSeconds: Int) : ApiError
    data class InvalidRequest(val message: String?) : ApiError
    data class Assistant(val code: String, val message: String?) : ApiError
    data class Network(val message: String?) : ApiError
    data class Unknown(val status: Int, val message: String?) : ApiError
}
