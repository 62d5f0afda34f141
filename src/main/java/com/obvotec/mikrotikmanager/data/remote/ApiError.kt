/*
 * Models backend failures as a closed set of typed errors and turns a non-2xx response into one of
 * them. mapApiError first tries to decode the body's error code and message, then falls back to
 * the HTTP status when no known code is found. isTransient marks which errors a caller may retry,
 * and map transforms only successful ApiResult values.
 */
package com.obvotec.mikrotikmanager.data.remote

/** Typed view over backend error responses. */
sealed interface ApiError {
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

/** Errors worth retrying: network failures, server-side 5xx and rate limiting. */
fun ApiError.isTransient(): Boolean =
    this is ApiError.Network || this is ApiError.Unknown && status >= 500 || this is ApiError.RateLimited

/** Transform the success value, passing errors through unchanged. */
fun <T, R> ApiResult<T>.map(f: (T) -> R): ApiResult<R> = when (this) {
    is ApiResult.Ok -> ApiResult.Ok(f(value))
    is ApiResult.Err -> this
}

/** Translate a non-2xx response into a typed [ApiError]. */
internal fun mapApiError(status: Int, body: String?, retryAfterHeader: String? = null): ApiError {
    // A null or blank body skips decoding, and runCatching turns any decode failure into null, so
    // such responses are classified by status alone.
    val parsed = body?.takeIf { it.isNotBlank() }?.let {
        runCatching { apiJson.decodeFromString(ErrorBody.serializer(), it) }.getOrNull()
    }
    // The body value wins over the header, which must parse as an integer after trimming; a header
    // of " 30 " gives 30, while "abc" gives 0.
    val retryAfter = parsed?.retryAfterSeconds
        ?: retryAfterHeader?.trim()?.toIntOrNull()
        ?: 0
    val code = parsed?.error
    // Codes not listed here fall through to the status mapping below.
    if (parsed != null && code != null) {
        when (code) {
            "unauthorized" -> return ApiError.Unauthorized
            "rate_limited" -> return ApiError.RateLimited(retryAfter)
            "code_expired" -> return ApiError.CodeExpired
            "profile_required" -> return ApiError.ProfileRequired
            "invalid_phone" -> return ApiError.InvalidPhone
            "invalid_code" -> return ApiError.InvalidCode
            "sms_failed" -> return ApiError.SmsFailed
            "invalid_request" -> return ApiError.InvalidRequest(parsed.message)
            "assistant_failed", "assistant_busy", "assistant_unavailable" ->
                return ApiError.Assistant(code, parsed.message)
        }
    }
    // Fall back to the HTTP status when the body wasn't ours.
    return when (status) {
        401 -> ApiError.Unauthorized
        429 -> ApiError.RateLimited(retryAfter)
        else -> ApiError.Unknown(status, parsed?.message)
    }
}
