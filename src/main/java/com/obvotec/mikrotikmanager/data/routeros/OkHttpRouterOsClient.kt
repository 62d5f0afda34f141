package com.obvotec.mikrotikmanager.data.routeros

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The real [RouterOsClient], driving the RouterOS REST API (`/rest/...`) over HTTP(S) with Basic auth.
 *
 * The TLS settings of [ConnectionParams] are applied through [RouterTls].
 *
 * All blocking I/O runs on [dispatcher] (`withContext`), so callers can invoke these from any thread or coroutine.
 */
class OkHttpRouterOsClient(
    private val params: ConnectionParams,
    baseClient: OkHttpClient = sharedBaseClient,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    readTimeoutMillis: Long = READ_TIMEOUT_S * 1000L,
    /** The platform default trust manager, handed on to [RouterTls]. */
    systemTrustManager: X509TrustManager? = null,
) : RouterOsClient {

    /**
     * With redirects off, a 3xx reaches mapHttpError. Unless it carries a JSON body, it becomes
     * RestUnavailable. Writes share the read timeout value.
     */
    private val http: OkHttpClient = RouterTls.apply(
        baseClient.newBuilder()
            .connectTimeout(params.connectTimeoutMillis ?: (CONNECT_TIMEOUT_S * 1000), TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .addNetworkInterceptor(SendOnceInterceptor)
            .addNetworkInterceptor(RouterTls.LeafCertificateInterceptor),
        useHttps = params.useHttps,
        trustSelfSigned = params.trustSelfSigned,
        pinnedSha256 = params.pinnedCertSha256,
        verifyHostname = params.tlsHostname,
        systemTrustManager = systemTrustManager,
    ).build()

    private val credentials = Credentials.basic(params.username, params.password, Charsets.UTF_8)

    override suspend fun identity(): RosResult<RouterIdentity> = io {
        // The leaf-cert fingerprint is taken from the identity response
        val idResp = request("GET", "system/identity", rootCheck = true)
        // getOrElse is inline and its lambda returns Nothing, so return@io leaves the whole io
        // block with the first error. Identity is fetched first so that a 404 on the root probe
        // reports RestUnavailable before anything else.
        val name = idResp.value.getOrElse { return@io RosResult.Err(it) }
        val resourceResp = request("GET", "system/resource")
        val resource = resourceResp.value.getOrElse { return@io RosResult.Err(it) }
        // The model comes from `system/routerboard`; an Api or RestUnavailable error there is tolerated.
        val hardware = when (val board = request("GET", "system/routerboard").value) {
            is Outcome.Ok -> (board.json as? JsonObject)?.str("model")?.takeIf { it.isNotBlank() }
            is Outcome.Fail -> if (board.error is RosError.Api || board.error is RosError.RestUnavailable) null
            else return@io RosResult.Err(board.error)
        }
        val res = resource.obj()
        // boardName also serves as the model when system/routerboard gives none.
        val boardName = res.str("board-name") ?: ""
        RosResult.Ok(
            RouterIdentity(
                name = name.obj().str("name") ?: "",
                board = boardName,
                model = hardware ?: boardName,
                version = res.str("version") ?: "",
                certificateSha256 = idResp.certSha256,
            )
        )
    }

    override suspend fun resource(): RosResult<SystemResource> = io {
        val resource = request("GET", "system/resource").value.getOrElse { return@io RosResult.Err(it) }
        val res = resource.obj()
        // Any failure here, including auth or unreachable, only drops the temperature; the
        // resource data is still returned.
        val temperature = when (val health = request("GET", "system/health").value) {
            is Outcome.Ok -> parseTemperature(health.json)
            is Outcome.Fail -> null // health is optional
        }

        val total = res.long("total-memory") ?: 0L
        val free = res.long("free-memory") ?: 0L
        // Integer arithmetic truncates. For example, total 268435456 and free 67108864 gives
        // (201326592 * 100) / 268435456 = 75. coerceIn keeps free > total from going negative, and
        // a zero or missing total gives 0.
        val memPercent = if (total > 0) (((total - free) * 100) / total).toInt().coerceIn(0, 100) else 0

        RosResult.Ok(
            SystemResource(
                cpuLoadPercent = res.long("cpu-load")?.toInt() ?: 0,
                memoryUsedPercent = memPercent,
                uptime = res.str("uptime") ?: "",
                version = res.str("version") ?: "",
                board = res.str("board-name") ?: "",
                temperatureC = temperature,
            )
        )
    }

    override suspend fun interfaces(): RosResult<List<NetInterface>> = io {
        val json = request("GET", "interface").value.getOrElse { return@io RosResult.Err(it) }
        RosResult.Ok(
            when (json) {
                is JsonArray -> json.mapNotNull { it as? JsonObject }.map { it.toInterface() }
                is JsonObject -> if (json.isEmpty()) emptyList() else listOf(json.toInterface())
                else -> return@io RosResult.Err(RosError.Unknown("Unexpected response from router"))
            }
        )
    }

    override suspend fun traffic(interfaces: List<String>): RosResult<List<InterfaceTraffic>> = io {
        // `:return` surfaces the data as the `ret` field (not `detail`) - the same form `execute` relies on.
        val script = ":return [/interface monitor-traffic [find] as-value once]"
        val json = request("POST", "execute", body = buildJsonObject {
            put("script", script)
            put("as-string", "")
        }).value.getOrElse { return@io RosResult.Err(it) }
        // As a string, `ret` holds every reading's `key=value` pairs joined by `;`, one reading after another, so a
        // key seen again starts the next reading. A missing `ret` yields an empty list, not an error.
        val readings = mutableListOf<MutableMap<String, String>>()
        (json as? JsonObject)?.str("ret").orEmpty().split(';').filter { '=' in it }.forEach { pair ->
            if (readings.lastOrNull()?.containsKey(pair.substringBefore('=')) != false) readings += mutableMapOf()
            readings.last()[pair.substringBefore('=')] = pair.substringAfter('=')
        }
        val arr = JsonArray(readings.map { reading -> JsonObject(reading.mapValues { JsonPrimitive(it.value) }) })

        val rows = arr.mapNotNull { el ->
            val row = el as? JsonObject ?: return@mapNotNull null
            val n = row.str("name") ?: return@mapNotNull null
            InterfaceTraffic(
                name = n,
                txBitsPerSecond = row.long("tx-bits-per-second") ?: 0L,
                rxBitsPerSecond = row.long("rx-bits-per-second") ?: 0L,
            )
        }
        // An empty name list means every interface.
        RosResult.Ok(if (interfaces.isEmpty()) rows else rows.filter { it.name in interfaces })
    }

    override suspend fun activeSessions(kind: SessionKind): RosResult<List<ActiveSession>> = readActiveSessions(this, kind)

    override suspend fun disconnect(session: ActiveSession): RosResult<Unit> = disconnectSession(this, session)

    override suspend fun firewallRules(table: FirewallTable): RosResult<List<FirewallRule>> = io {
        val json = request("GET", table.path).value.getOrElse { return@io RosResult.Err(it) }
        val arr = json as? JsonArray ?: return@io RosResult.Err(RosError.Unknown("Unexpected response from router"))
        // Non-object entries are dropped before indexing, so positions are contiguous from 0 in
        // the order the router returned them.
        RosResult.Ok(arr.mapNotNull { it as? JsonObject }.mapIndexed { index, o ->
            FirewallRule(
                id = o.str(".id") ?: "",
                index = index,
                chain = o.str("chain") ?: "",
                action = o.str("action") ?: "",
                disabled = o.bool("disabled"),
                dynamic = o.bool("dynamic"),
                comment = o.str("comment")?.takeIf { it.isNotEmpty() },
                match = matchSummary(o),
            )
        })
    }

    override suspend fun setRuleDisabled(table: FirewallTable, id: String, disabled: Boolean): RosResult<Unit> =
        io { unit(request("PATCH", table.path, id = id, body = buildJsonObject { put("disabled", disabled.toString()) })) }

    override suspend fun dhcpLeases(): RosResult<List<DhcpLease>> = io {
        val json = request("GET", "ip/dhcp-server/lease").value.getOrElse { return@io RosResult.Err(it) }
        RosResult.Ok(when (json) {
            is JsonArray -> json.mapNotNull { it as? JsonObject }.map { it.toLease() }
            is JsonObject -> if (json.isEmpty()) emptyList() else listOf(json.toLease())
            else -> return@io RosResult.Err(RosError.Unknown("Unexpected response from router"))
        })
    }

    override suspend fun makeLeaseStatic(id: String): RosResult<Unit> =
        io { unit(request("POST", "ip/dhcp-server/lease/make-static", body = buildJsonObject { put(".id", id) })) }

    override suspend fun execute(command: String): RosResult<String> = io {
        // The return value arrives in the `ret` field (not `detail`): that's how :return output surfaces
        // in /rest/execute.
        val json = request("POST", "execute", body = buildJsonObject {
            put("script", command)
            put("as-string", "")
        }).value.getOrElse { return@io RosResult.Err(it) }
        // A missing or non-string-readable `ret` yields "", the same as a script with no output.
        RosResult.Ok((json as? JsonObject)?.str("ret") ?: "")
    }

    override suspend fun files(): RosResult<List<RouterFile>> = io {
        val json = request("GET", "file").value.getOrElse { return@io RosResult.Err(it) }
        RosResult.Ok(when (json) {
            is JsonArray -> json.mapNotNull { it as? JsonObject }.map { it.toFile() }
            is JsonObject -> if (json.isEmpty()) emptyList() else listOf(json.toFile())
            else -> return@io RosResult.Err(RosError.Unknown("Unexpected response from router"))
        })
    }

    override suspend fun createBackup(name: String): RosResult<Unit> =
        io { unit(request("POST", "system/backup/save", body = buildJsonObject { put("name", name) })) }

    override suspend fun reboot(): RosResult<Unit> = io {
        // The router may tear the connection down while going down for the reboot, so an IO error here still
        // counts as success; only a connect failure or a TLS failure is reported as an error.
        // A malformed host or port is reported as in request(): a connect-phase Unreachable.
        val call = try {
            http.newCall(buildRequest("POST", url("system/reboot", null), JsonObject(emptyMap())))
        } catch (e: IllegalArgumentException) {
            return@io RosResult.Err(RosError.Unreachable("Invalid address: ${params.host}", connectPhase = true))
        }
        try {
            call.execute().use { resp ->
                val raw = resp.body?.string() ?: ""
                if (resp.isSuccessful) RosResult.Ok(Unit) else RosResult.Err(mapHttpError(resp.code, raw, rootCheck = false))
            }
        } catch (e: IOException) {
            // A TLS failure means the request never went out (pin/cert refused), so it must surface as an error.
            if (isConnectFailure(e) || e is SSLHandshakeException || e is SSLPeerUnverifiedException) {
                RosResult.Err(mapIoError(e))
            } else {
                RosResult.Ok(Unit)
            }
        }
    }

    override suspend fun print(path: String): RosResult<List<Map<String, String>>> = printRows(this, path)

    override suspend fun add(path: String, fields: Map<String, String>): RosResult<Unit> = addRow(this, path, fields)

    override suspend fun remove(path: String, id: String): RosResult<Unit> = removeRow(this, path, id)

    private suspend fun <T> io(block: suspend () -> RosResult<T>): RosResult<T> = withContext(dispatcher) { block() }

    // --- HTTP core -------------------------------------------------------------------------------------------

    /** What one REST call produced, before we know what endpoint or shape was asked for. */
    internal sealed interface Outcome {
        data class Ok(val json: JsonElement) : Outcome
        data class Fail(val error: RosError) : Outcome
    }

    /** The outcome plus the leaf-certificate fingerprint (`X-Mtm-Leaf-Cert-Sha256`) of the response that answered. */
    internal class Response(val value: Outcome, val certSha256: String?)

    // `method` + the raw path segment(s), e.g. ("GET", "system/identity") or ("PATCH", "ip/firewall/filter", "*1").
    // [path] becomes /rest/<path>; when [id] is set it is appended as one final segment and URL-encoded.
    internal fun request(
        method: String,
        path: String,
        id: String? = null,
        body: JsonObject? = null,
        /** The root `system/identity` probe: a 404 here means the REST API is missing, not that a row is gone. */
        rootCheck: Boolean = false,
    ): Response {
        val request = try {
            buildRequest(method, url(path, id), body)
        } catch (e: IllegalArgumentException) {
            // HttpUrl.Builder rejects a malformed host or an out-of-range port with
            // IllegalArgumentException. That is reported as a connect-phase Unreachable with no
            // certificate.
            return Response(Outcome.Fail(RosError.Unreachable("Invalid address: ${params.host}", connectPhase = true)), null)
        }

        return try {
            http.newCall(request).execute().use { response ->
                // Fingerprint of the leaf certificate of the server that answered.
                val cert = response.header(RouterTls.CERT_HEADER)
                // The body is read inside use, so the connection is released before parsing.
                val raw = response.body?.string() ?: ""

                val outcome = if (response.isSuccessful) {
                    // A blank success body becomes an empty JsonArray. List readers then yield an
                    // empty list and unit() yields Ok.
                    parseJson(raw)?.let { Outcome.Ok(it) }
                        // An empty body is success; any other non-JSON body means this is not the REST API.
                        ?: if (raw.isBlank()) Outcome.Ok(JsonArray(emptyList())) else Outcome.Fail(RosError.RestUnavailable)
                } else {
                    Outcome.Fail(mapHttpError(response.code, raw, rootCheck))
                }
                Response(outcome, cert)
            }
        } catch (e: IOException) {
            return Response(Outcome.Fail(mapIoError(e)), null)
        }
    }

    // /rest/<name>[/<encoded id>] on the configured scheme, host and port.
    private fun url(name: String, id: String?): HttpUrl = HttpUrl.Builder()
        .scheme(if (params.useHttps) "https" else "http")
        .host(params.host.trim().removePrefix("[").removeSuffix("]"))
        .port(params.port)
        .addPathSegment("rest")
        .addPathSegments(name)
        .apply { if (id != null) addEncodedPathSegment(encodeId(id)) }
        .build()

    // Basic auth is sent with every request; every non-GET request carries the one-shot SendOnce tag.
    private fun buildRequest(method: String, url: HttpUrl, body: JsonObject?): Request {
        val builder = Request.Builder()
            .url(url)
            .header("Authorization", credentials)
            .header("Accept", "application/json")
            .method(method, body?.let { it.toString().toRequestBody(JSON_MEDIA) })
        // Only non-GET requests are tagged, so reads stay retryable. A fresh tag is made per built
        // request, so calling the method again is a new send and is not blocked.
        if (method != "GET") builder.tag(SendOnce::class.java, SendOnce())
        return builder.build()
    }

    // --- Helpers ---------------------------------------------------------------------------------------------

    internal fun unit(resp: Response): RosResult<Unit> = when (val outcome = resp.value) {
        is Outcome.Ok -> RosResult.Ok(Unit)
        is Outcome.Fail -> RosResult.Err(outcome.error)
    }

    private inline fun Outcome.getOrElse(onFail: (RosError) -> Nothing): JsonElement = when (this) {
        is Outcome.Ok -> json
        is Outcome.Fail -> onFail(error)
    }

    // A list endpoint may answer with a single object instead of an array; both read as a list.
    private fun <T> Response.list(map: (JsonObject) -> T): RosResult<List<T>> = when (val r = value) {
        is Outcome.Fail -> RosResult.Err(r.error)
        is Outcome.Ok -> when (val json = r.json) {
            is JsonArray -> RosResult.Ok(json.mapNotNull { (it as? JsonObject)?.let(map) })
            is JsonObject -> RosResult.Ok(if (json.isEmpty()) emptyList() else listOf(map(json)))
            else -> RosResult.Err(RosError.Unknown("Unexpected response from router"))
        }
    }

    /**
     * A non-object response reads as empty, so every field falls back to its default.
     */
    private fun JsonElement.obj(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())

    private fun JsonObject.toInterface(): NetInterface = NetInterface(
        id = str(".id") ?: "",
        name = str("name") ?: "",
        type = str("type") ?: "",
        running = bool("running"),
        disabled = bool("disabled"),
    )

    private fun JsonObject.toLease(): DhcpLease = DhcpLease(
        id = str(".id") ?: "",
        address = str("address") ?: "",
        macAddress = str("mac-address") ?: "",
        hostName = str("host-name")?.takeIf { it.isNotEmpty() },
        dynamic = bool("dynamic"),
        status = str("status")?.takeIf { it.isNotEmpty() },
    )

    private fun JsonObject.toFile(): RouterFile = RouterFile(
        id = str(".id") ?: "",
        name = str("name") ?: "",
        type = str("type") ?: "",
        size = long("size"),
        created = (str("creation-time") ?: str("last-modified"))?.takeIf { it.isNotEmpty() },
    )

    /**
     * Arrays and objects read as "", so print never fails on a nested value.
     */
    private fun JsonElement.str(): String = (this as? JsonPrimitive)?.content ?: ""

    // Tag on mutating requests: the network interceptor refuses to send such a request a second time.
    private class SendOnce {
        val sent = AtomicBoolean(false)
    }

    private object SendOnceInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val once = chain.request().tag(SendOnce::class.java)
            // OkHttp runs network interceptors once per attempt, including its own silent retries.
            // The first attempt flips the flag, and any later attempt with the same tag throws.
            // The ProtocolException is an IOException, so request() turns it into an Unreachable
            // error rather than sending a second POST, PATCH or remove.
            if (once != null && !once.sent.compareAndSet(false, true)) {
                throw ProtocolException(
                    "Not re-sending ${chain.request().method}: the router may already have received it",
                )
            }
            return chain.proceed(chain.request())
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        const val CONNECT_TIMEOUT_S = 6L
        const val READ_TIMEOUT_S = 15L

        // Shared base client; every instance derives its own with newBuilder(), sharing its pool and dispatcher.
        val sharedBaseClient: OkHttpClient by lazy { OkHttpClient() }

        /**
         * Lenient parsing accepts loosely formed JSON bodies; unknown keys do not matter for
         * parseToJsonElement.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        // RouterOS field -> label used in the rule summary, in display order.
        private val MATCH_FIELDS = listOf(
            "connection-state" to "state",
            "protocol" to "protocol",
            "src-address" to "src",
            "dst-address" to "dst",
            "src-port" to "src-port",
            "dst-port" to "dst-port",
            "in-interface" to "in-interface",
            "in-interface-list" to "in-interface-list",
            "out-interface" to "out-interface",
            "out-interface-list" to "out-interface-list",
            "src-address-list" to "src-address-list",
            "dst-address-list" to "dst-address-list",
            "to-addresses" to "to-addresses",
            "to-ports" to "to-ports",
        )

        // Form-encodes the id as one path segment, keeping `*` raw and encoding spaces as %20.
        internal fun encodeId(id: String): String =
            URLEncoder.encode(id, "UTF-8").replace("%2A", "*").replace("+", "%20")

        /**
         * A one-line criteria summary, e.g. `state=established protocol=tcp dst-port=22`.
         *
         * Only the fields listed in [MATCH_FIELDS] are included, in that order; empty values are skipped.
         */
        internal fun matchSummary(o: JsonObject): String = MATCH_FIELDS.mapNotNull { (source, label) ->
            o.str(source)?.takeIf { it.isNotEmpty() }?.let { "$label=$it" }
        }.joinToString(" ")

        /**
         * Reads the temperature from `system/health`, which is either a list of name/value rows or a single
         * object. `temperature` is preferred over `cpu-temperature`; null when neither is present or parseable.
         */
        internal fun parseTemperature(health: JsonElement): Double? = when (health) {
            is JsonArray -> {
                // Non-object rows are skipped. For example, [{"name":"temperature","value":"41"}]
                // gives 41.0, and a non-numeric value gives null rather than falling back to
                // cpu-temperature.
                val rows = health.mapNotNull { it as? JsonObject }
                (rows.firstOrNull { it.str("name") == "temperature" }
                    ?: rows.firstOrNull { it.str("name") == "cpu-temperature" })
                    ?.str("value")?.toDoubleOrNull()
            }
            is JsonObject -> (health.str("temperature") ?: health.str("cpu-temperature"))?.toDoubleOrNull()
            else -> null
        }

        // Parse only a value that actually starts a JSON object/array; otherwise null so [request] can classify
        // it (empty -> success, HTML page -> RestUnavailable). Returning null instead of throwing keeps that split
        // explicit and free of exception control flow.
        private fun parseJson(raw: String): JsonElement? {
            val s = raw.trim()
            // Only a body starting with '{' or '[' is parsed. A bare string, number or HTML page
            // returns null and is classified by the caller.
            if (s.isEmpty() || (s[0] != '{' && s[0] != '[')) return null
            return try {
                json.parseToJsonElement(s)
            } catch (_: Exception) {
                null
            }
        }

        // HTTP status + body to a RosError:
        //   401 -> AuthFailed
        //   non-JSON body: blank and neither 404 nor 3xx -> Api(code, null), otherwise RestUnavailable
        //   404 on the root probe -> RestUnavailable
        //   JSON {"error":<int>,"detail"/"message":"..."} -> Api(error, detail or message)
        //
        // [rootCheck] marks the `system/identity` probe; elsewhere a 404 with a JSON body is reported as an Api error.
        internal fun mapHttpError(code: Int, body: String, rootCheck: Boolean): RosError {
            if (code == 401) return RosError.AuthFailed
            val obj = parseJson(body) as? JsonObject
                ?: return if (code != 404 && code !in 300..399 && body.isBlank())
                    RosError.Api(code, null)
                else RosError.RestUnavailable
            // This runs after the JSON check, so a non-JSON 404 is already RestUnavailable whether
            // or not this is the root probe. A JSON 404 elsewhere falls through to Api.
            if (rootCheck && code == 404) return RosError.RestUnavailable
            // RouterOS's own "error" number wins over the HTTP status. For example,
            // {"error":400,"message":"Bad Request","detail":"no such item"} gives Api(400, "no
            // such item"). When detail is blank or absent, message is used.
            val errCode = obj.str("error")?.toIntOrNull() ?: code
            // An embedded 401 is treated like an HTTP 401.
            if (errCode == 401) return RosError.AuthFailed
            return RosError.Api(errCode, obj.str("detail")?.takeIf { it.isNotBlank() } ?: obj.str("message"))
        }

        // True when [e] and every exception suppressed into it are connect failures, i.e. the request never
        // reached the router.
        internal fun isConnectPhase(e: IOException): Boolean {
            if (!isConnectFailure(e)) return false
            // With no suppressed exceptions this is true once the outer exception is a connect
            // failure. One non-connect suppressed exception makes the whole failure not
            // connect-phase.
            return e.suppressed.all(::isConnectFailure)
        }

        private fun isConnectFailure(e: Throwable): Boolean =
            e is UnknownHostException ||
                e is ConnectException ||
                e is NoRouteToHostException ||
                (e is SocketTimeoutException && e.message?.contains("connect", ignoreCase = true) == true)

        // A pin mismatch (our RouterTls) must reach the UI as CertificateChanged carrying both fingerprints, not be
        // swallowed into a generic socket error.
        internal fun mapIoError(e: IOException): RosError {
            // The whole cause chain is walked because the pin mismatch may arrive wrapped inside
            // the TLS exception.
            val chain = generateSequence<Throwable>(e) { it.cause }.toList()
            val mismatch = chain.filterIsInstance<RouterTls.PinMismatchException>().firstOrNull()
            if (mismatch != null)
                return RosError.CertificateChanged(expectedSha256 = mismatch.expectedSha256, actualSha256 = mismatch.actualSha256)
            // The peer's certificate chain was not verified.
            if (e is SSLPeerUnverifiedException)
                return RosError.UntrustedCertificate
            // The handshake failed on the certificate itself: surface it as an untrusted certificate,
            // not as a generic socket error.
            if (e is SSLHandshakeException && chain.any { it is CertificateException })
                return RosError.UntrustedCertificate
            // The message may be null.
            return RosError.Unreachable(e.message, isConnectPhase(e))
        }
    }
}

// Field readers for REST rows; RouterOS sends every value as a JSON string.
fun JsonObject.long(key: String): Long? = str(key)?.toLongOrNull()
// A missing key, a JSON null or a non-primitive value reads as null.
internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
/**
 * Only the exact text "true" counts. A missing key, a null or "yes" all give false.
 */
internal fun JsonObject.bool(k: String): Boolean = str(k) == "true"
/**
 * Surrounding spaces are ignored, so " 1500 " gives 1500. A value like "1.5k" gives null.
 */
internal fun JsonObject.trimmedLong(k: String): Long? = str(k)?.trim()?.toLongOrNull()
