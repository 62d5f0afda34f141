package com.obvotec.mikrotikmanager.data.remote

import com.obvotec.mikrotikmanager.data.alerts.AlertsBackend
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The auth, identity, assistant and alerts slice of the backend REST API.
 *
 * Every request and response is a serializable DTO, and JSON is (de)serialised
 * with the shared [apiJson] instance.
 *
 * Exposes a generic [call] and typed convenience wrappers ([requestOtp],
 * [verifyOtp]). All methods run their network I/O on the IO dispatcher and
 * return [ApiResult].
 */
class AuthApi(
    private val baseUrl: suspend () -> String,
    private val client: OkHttpClient,
    private val authedClient: OkHttpClient = client,
    // Client used for the assistant chat call.
    private val slowAuthedClient: OkHttpClient = authedClient,
) : AlertsBackend {

    /**
     * Unwraps the hooks list from its envelope. Errors pass through unchanged.
     */
    override suspend fun alertHooks(): ApiResult<List<AlertHook>> =
        when (val r = call(authedClient, "GET", "alerts/hooks", null, HooksEnvelope.serializer())) {
            is ApiResult.Ok -> ApiResult.Ok(r.value.hooks)
            is ApiResult.Err -> r
        }

    override suspend fun createAlertHook(body: CreateHookBody): ApiResult<HookCreated> =
        call(authedClient, "POST", "alerts/hooks", encode(CreateHookBody.serializer(), body),
            HookCreated.serializer())

    override suspend fun updateAlertHook(id: String, body: UpdateHookBody): ApiResult<AlertHook> =
        call(authedClient, "PATCH", "alerts/hooks/$id", encode(UpdateHookBody.serializer(), body),
            AlertHook.serializer())

    override suspend fun deleteAlertHook(id: String): ApiResult<Unit> =
        call(authedClient, "DELETE", "alerts/hooks/$id", null, null)

    /**
     * OkHttp rejects a POST with no body, so the test call sends an empty JSON object instead of
     * null.
     */
    override suspend fun testAlertHook(id: String): ApiResult<AlertEvent> =
        call(authedClient, "POST", "alerts/hooks/$id/test", "{}", AlertEvent.serializer())

    /**
     * limit goes into the query string as given, with no range check.
     */
    override suspend fun alertEvents(limit: Int): ApiResult<List<AlertEvent>> =
        when (val r = call(authedClient, "GET", "alerts/events?limit=$limit", null, EventsEnvelope.serializer())) {
            is ApiResult.Ok -> ApiResult.Ok(r.value.events)
            is ApiResult.Err -> r
        }

    /** One assistant chat turn. */
    suspend fun assistantChat(body: AssistantChatBody): ApiResult<AssistantReply> =
        call(slowAuthedClient, "POST", "assistant/chat", encode(AssistantChatBody.serializer(), body),
            AssistantReply.serializer())

    /** Ask the backend to send an OTP to [phone]. */
    suspend fun requestOtp(phone: String): ApiResult<OtpRequested> =
        call(client, "POST", "auth/otp/request", encode(OtpRequestBody.serializer(), OtpRequestBody(phone)),
            OtpRequested.serializer())

    /** Verify the OTP [code] for [phone]; returns the tokens on success. */
    suspend fun verifyOtp(phone: String, code: String): ApiResult<AuthTokens> =
        call(client, "POST", "auth/otp/verify", encode(OtpVerifyBody.serializer(), OtpVerifyBody(phone, code)),
            AuthTokens.serializer())

    /** Obtain new tokens using [refreshToken] (POST `auth/refresh`). */
    suspend fun refresh(refreshToken: String): ApiResult<AuthTokens> =
        call(client, "POST", "auth/refresh", encode(RefreshBody.serializer(), RefreshBody(refreshToken)),
            AuthTokens.serializer())

    /** Log out server-side for [refreshToken]. */
    suspend fun logout(refreshToken: String): ApiResult<Unit> =
        call(client, "POST", "auth/logout", encode(RefreshBody.serializer(), RefreshBody(refreshToken)), null)

    /**
     * Update the authenticated user's profile (PUT `me/profile`) and return the
     * [User] from the response.
     */
    suspend fun updateProfile(body: ProfileBody): ApiResult<User> =
        when (val r = call(authedClient, "PUT", "me/profile", encode(ProfileBody.serializer(), body), UserEnvelope.serializer())) {
            is ApiResult.Ok -> ApiResult.Ok(r.value.user)
            is ApiResult.Err -> r
        }

    /** The authenticated user's profile (requires the Bearer token). */
    suspend fun me(): ApiResult<User> =
        when (val r = call(authedClient, "GET", "me", null, UserEnvelope.serializer())) {
            is ApiResult.Ok -> ApiResult.Ok(r.value.user)
            is ApiResult.Err -> r
        }

    /**
     * Public liveness probe (GET `health`). Returns the [Health] body on any
     * 2xx (runs on the auth-less [client]). A non-2xx comes back as an [ApiResult.Err].
     */
    suspend fun health(): ApiResult<Health> =
        call(client, "GET", "health", null, Health.serializer())

    private fun <T> encode(serializer: KSerializer<T>, value: T): String =
        apiJson.encodeToString(serializer, value)

    /**
     * Generic REST-JSON call used by the typed wrappers above.
     *
     * Builds `{base}/{path}` (single-slash join: the saved base may end with `/`,
     * [path] does not) with an optional JSON body and `Accept: application/json`.
     * `2xx` → decode to [T] (a null [serializer] means a bodiless `Unit` response,
     * e.g. logout). Non-2xx → [mapApiError].
     * I/O failure ([IOException]) → [ApiError.Network]. Runs on IO.
     *
     * When [jsonBody] is null the request is sent without a body.
     */
    private suspend fun <T> call(
        http: OkHttpClient,
        method: String,
        path: String,
        jsonBody: String?,
        serializer: KSerializer<T>?,
    ): ApiResult<T> {
        val endpoint = "${baseUrl().trim().trimEnd('/')}/$path"

        // Building throws IllegalArgumentException for a malformed URL. OkHttp's method() also
        // throws it when GET has a body or POST, PUT or PATCH has none. Either way it ends in the
        // Err below.
        val request: Request = try {
            val body = jsonBody?.toRequestBody(JSON)
            Request.Builder()
                .url(endpoint)
                .method(method, body)
                .header("Accept", "application/json")
                .build()
        } catch (_: IllegalArgumentException) {
            return ApiResult.Err(ApiError.Network("Invalid server URL: $endpoint"))
        }

        // execute() blocks its thread, so it runs on IO. baseUrl() has already been awaited on the
        // caller's dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                // use closes the response on every path, including decode failures.
                http.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        // With no serializer, any body the server sends is ignored.
                        if (serializer == null) {
                            // Bodiless success (e.g. logout): nothing to decode.
                            @Suppress("UNCHECKED_CAST")
                            ApiResult.Ok(Unit) as ApiResult<T>
                        } else {
                            try {
                                // A 2xx with a non-JSON / wrong-shape body degrades to an error.
                                ApiResult.Ok(apiJson.decodeFromString(serializer, body))
                            } catch (e: SerializationException) {
                                // The 2xx status code is kept in the error even though the HTTP
                                // exchange itself succeeded.
                                ApiResult.Err(ApiError.Unknown(response.code, "Unexpected response from server"))
                            } catch (e: IllegalArgumentException) {
                                // Other IllegalArgumentExceptions raised while decoding end the
                                // same way.
                                ApiResult.Err(ApiError.Unknown(response.code, "Unexpected response from server"))
                            }
                        }
                    } else {
                        // Retry-After is passed on as its raw string, or null when the header is
                        // absent.
                        ApiResult.Err(
                            mapApiError(
                                response.code,
                                body,
                                response.header("Retry-After"),
                            ),
                        )
                    }
                }
            } catch (e: IOException) {
                // Timeouts are IOExceptions too, and the message may be null. Only IOException is
                // caught, so other exceptions reach the caller.
                ApiResult.Err(ApiError.Network(e.message))
            }
        }
    }

    private companion object {
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
