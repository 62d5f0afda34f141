// Stand-in for the app's own backend (`/api/v1`): sign-in by SMS code (each code is written to the log
// instead of being sent), access and refresh tokens issued, checked, rotated and revoked for real, the
// profile, alert hooks and their events kept in memory, each hook's webhook URL that the router calls,
// and a plain assistant that answers from the messages and router context it is given. HTTPS only, on
// the loopback address with a self-signed certificate that start() makes this JVM trust.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class FakeBackend {
    /** Lifetime of newly issued access tokens; [expireAccessTokens] ends the current ones at once. */
    @Volatile var accessTtlSeconds = 900L
    /** A new code for the same phone is refused (429, Retry-After) until this many seconds have passed. */
    @Volatile var resendSeconds = 60
    @Volatile var codeTtlSeconds = 120
    /** When true, auth/refresh drops the connection without answering, as a lost network would. */
    @Volatile var refreshFails = false

    /** The `/api/v1` base to store as the app's server URL (SettingsStore.setServerUrl). */
    lateinit var url: String
        private set

    private class Otp(val code: String, val sentAt: Long, val expiresAt: Long)
    private class Account(val phone: String) {
        var firstName: String? = null
        var lastName: String? = null
        var email: String? = null
        var releaseNotes = false
        var profileComplete = false
    }
    private class Access(val phone: String, val refresh: String, var expiresAt: Long)
    private class Hook(val id: String, val owner: String, val token: String, val routerName: String,
        var notifySms: Boolean, var notifyEmail: Boolean, var createdAt: String, var lastSeenAt: String? = null)
    private class Event(val id: Long, val hook: Hook, val kind: String, val target: String, val state: String,
        val receivedAt: String, val channels: List<String>)
    private class Reply(val status: Int, val body: JsonElement? = null, val headers: Map<String, String> = emptyMap())
    private class Refused(val reply: Reply) : Exception()

    private val random = SecureRandom()
    private val otps = HashMap<String, Otp>()
    private val lastCodes = HashMap<String, String>()
    private val accounts = HashMap<String, Account>()
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, String>()
    private val hooks = LinkedHashMap<String, Hook>()
    private val events = ArrayList<Event>()
    private var server: HttpsServer? = null

    fun start(): FakeBackend {
        trust()
        val loopback = InetAddress.getLoopbackAddress()
        val https = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
        https.httpsConfigurator = HttpsConfigurator(serverCertificates.sslContext())
        https.executor = Executors.newCachedThreadPool { r -> Thread(r, "fake-backend").apply { isDaemon = true } }
        https.createContext("/api/v1/") { serve(it) { api(it) } }
        https.createContext("/hook/") { serve(it) { webhook(it) } }
        https.start()
        server = https
        url = "https://${loopback.hostAddress}:${https.address.port}/api/v1"
        log("listening on $url")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The last code generated for [phone] (as written to the log), or null if none was requested. */
    @Synchronized fun lastCode(phone: String): String? = lastCodes[phone]

    /** Every access token issued so far stops being accepted (401), as if its lifetime had passed. */
    @Synchronized fun expireAccessTokens() {
        accessTokens.values.forEach { it.expiresAt = 0 }
    }

    /** Every hook's last sign of life (its last report, or its creation) moves back past [OFFLINE_AFTER]. */
    @Synchronized fun ageHookReports() {
        val aged = { t: String -> OffsetDateTime.parse(t).minus(OFFLINE_AFTER).minusMinutes(1).toString() }
        hooks.values.forEach { it.createdAt = aged(it.createdAt); it.lastSeenAt = it.lastSeenAt?.let(aged) }
    }

    private fun serve(ex: HttpExchange, route: (HttpExchange) -> Reply) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (e: Refused) {
            e.reply
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val bytes = reply.body?.toString()?.toByteArray()
        if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun api(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.removePrefix("/api/v1/").trimEnd('/')
        val method = ex.requestMethod
        val body by lazy {
            runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
                .getOrElse { throw refused(400, "invalid_request", "Body is not a JSON object") }
        }
        val hookId = path.removePrefix("alerts/hooks/").substringBefore('/')
        return when {
            method == "GET" && path == "health" -> Reply(200, buildJsonObject { put("status", "ok") })
            method == "POST" && path == "auth/otp/request" -> requestOtp(body.text("phone"))
            method == "POST" && path == "auth/otp/verify" -> verifyOtp(body.text("phone"), body.text("code"))
            method == "POST" && path == "auth/refresh" -> {
                if (refreshFails) throw IOException("connection dropped")
                val phone = refreshTokens.remove(body.text("refreshToken"))
                    ?: throw refused(401, "unauthorized", "Refresh token revoked or unknown")
                Reply(200, issueTokens(accounts.getValue(phone), isNewUser = false))
            }
            method == "POST" && path == "auth/logout" -> {
                val token = body.text("refreshToken")
                refreshTokens.remove(token)
                accessTokens.values.removeAll { it.refresh == token }
                Reply(204)
            }
            method == "GET" && path == "me" -> Reply(200, buildJsonObject { put("user", userJson(caller(ex))) })
            method == "PUT" && path == "me/profile" -> updateProfile(caller(ex), body)
            method == "GET" && path == "alerts/hooks" -> {
                val phone = caller(ex).phone
                Reply(200, buildJsonObject { putJsonArray("hooks") { hooks.values.filter { it.owner == phone }.forEach { add(hookJson(it)) } } })
            }
            method == "POST" && path == "alerts/hooks" -> createHook(caller(ex), body)
            method == "PATCH" && path == "alerts/hooks/$hookId" -> {
                val hook = ownHook(ex, hookId)
                body["notifySms"]?.jsonPrimitive?.booleanOrNull?.let { hook.notifySms = it }
                body["notifyEmail"]?.jsonPrimitive?.booleanOrNull?.let { hook.notifyEmail = it }
                Reply(200, hookJson(hook))
            }
            method == "DELETE" && path == "alerts/hooks/$hookId" -> {
                hooks.remove(ownHook(ex, hookId).id)
                Reply(204)
            }
            method == "POST" && path == "alerts/hooks/$hookId/test" ->
                Reply(200, eventJson(record(ownHook(ex, hookId), "test", "", "test")))
            method == "GET" && path == "alerts/events" -> {
                val phone = caller(ex).phone
                val limit = query(ex)["limit"]?.toIntOrNull() ?: 50
                val mine = events.filter { it.hook.owner == phone }.asReversed().take(limit)
                Reply(200, buildJsonObject { putJsonArray("events") { mine.forEach { add(eventJson(it)) } } })
            }
            method == "POST" && path == "assistant/chat" -> {
                caller(ex)
                Reply(200, buildJsonObject { put("reply", answer(body)); put("model", "stand-in") })
            }
            else -> throw refused(404, "not_found", "No route for $method /$path")
        }
    }

    private fun requestOtp(phone: String): Reply {
        if (!PHONE.matches(phone)) throw refused(400, "invalid_phone", "Not a valid phone number")
        val now = System.currentTimeMillis()
        val wait = otps[phone]?.let { resendSeconds - (now - it.sentAt) / 1000 } ?: 0
        if (wait > 0) throw Refused(Reply(429, errorJson("rate_limited", "Wait before asking for a new code"),
            mapOf("Retry-After" to wait.toString())))
        val code = "%05d".format(random.nextInt(100_000))
        otps[phone] = Otp(code, now, now + codeTtlSeconds * 1000L)
        lastCodes[phone] = code
        log("SMS code for $phone: $code")
        return Reply(200, buildJsonObject {
            put("phone", phone); put("codeLength", 5)
            put("expiresInSeconds", codeTtlSeconds); put("resendInSeconds", resendSeconds)
        })
    }

    private fun verifyOtp(phone: String, code: String): Reply {
        val otp = otps[phone] ?: throw refused(400, "invalid_code", "No code was sent to this number")
        if (System.currentTimeMillis() > otp.expiresAt) throw refused(400, "code_expired", "The code has expired")
        if (otp.code != code) throw refused(400, "invalid_code", "Wrong code")
        otps.remove(phone)
        val isNew = phone !in accounts
        return Reply(200, issueTokens(accounts.getOrPut(phone) { Account(phone) }, isNew))
    }

    private fun issueTokens(account: Account, isNewUser: Boolean): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = account.phone
        accessTokens[access] = Access(account.phone, refresh, System.currentTimeMillis() + accessTtlSeconds * 1000)
        return buildJsonObject {
            put("accessToken", access); put("refreshToken", refresh)
            put("expiresInSeconds", accessTtlSeconds); put("isNewUser", isNewUser)
            put("user", userJson(account))
        }
    }

    private fun updateProfile(account: Account, body: JsonObject): Reply {
        val first = body.text("firstName").trim()
        val last = body.text("lastName").trim()
        val email = body.text("email").trim()
        if (first.isEmpty() || last.isEmpty()) throw refused(400, "invalid_request", "First and last name are required")
        if (email.isNotEmpty() && !EMAIL.matches(email)) throw refused(400, "invalid_request", "Not a valid email")
        account.firstName = first
        account.lastName = last
        account.email = email.ifEmpty { null }
        account.releaseNotes = body["releaseNotes"]?.jsonPrimitive?.booleanOrNull ?: false
        account.profileComplete = true
        return Reply(200, buildJsonObject { put("user", userJson(account)) })
    }

    private fun createHook(account: Account, body: JsonObject): Reply {
        val hook = Hook(UUID.randomUUID().toString(), account.phone, UUID.randomUUID().toString().replace("-", ""),
            body.text("routerName"), body["notifySms"]?.jsonPrimitive?.booleanOrNull ?: true,
            body["notifyEmail"]?.jsonPrimitive?.booleanOrNull ?: true, now())
        hooks[hook.id] = hook
        return Reply(201, buildJsonObject {
            put("hook", hookJson(hook)); put("token", hook.token)
            put("webhookUrl", url.removeSuffix("/api/v1") + "/hook/" + hook.token)
        })
    }

    /** What the router's monitor script calls: `?e=up|down&k=<kind>&t=<name>`, or `?e=hb` as a heartbeat. */
    private fun webhook(ex: HttpExchange): Reply {
        val hook = hooks.values.firstOrNull { it.token == ex.requestURI.path.removePrefix("/hook/") }
            ?: throw refused(404, "not_found", "Unknown hook")
        val q = query(ex)
        hook.lastSeenAt = now()
        when (val e = q["e"]) {
            "up", "down" -> record(hook, q["k"] ?: "interface", q["t"].orEmpty(), e)
            "hb" -> Unit
            else -> throw refused(400, "invalid_request", "Unknown event")
        }
        return Reply(204)
    }

    /** Records an event; it goes out on the hook's channels unless it repeats the target's last state. */
    private fun record(hook: Hook, kind: String, target: String, state: String): Event {
        val owner = accounts.getValue(hook.owner)
        val repeated = state != "test" &&
            events.lastOrNull { it.hook == hook && it.target == target && it.kind == kind }?.state == state
        val channels = if (repeated) emptyList() else listOfNotNull(
            "sms".takeIf { hook.notifySms }, "email".takeIf { hook.notifyEmail && owner.email != null })
        channels.forEach { log("$it to ${if (it == "sms") owner.phone else owner.email}: ${hook.routerName} $kind $target $state") }
        return Event(events.size + 1L, hook, kind, target, state, now(), channels).also { events += it }
    }

    /** Names the findings of the router report it was given, most severe first, and the question asked. */
    private fun answer(body: JsonObject): String {
        val messages = body["messages"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        val question = messages.lastOrNull { it["role"]?.jsonPrimitive?.content == "user" }?.text("content")
            ?: throw refused(400, "invalid_request", "No user message")
        val context = body["routerContext"]?.jsonPrimitive?.contentOrNull
        val router = context?.lines()?.firstOrNull { it.startsWith("Router: ") }?.removePrefix("Router: ")
        val findings = context?.lines().orEmpty().filter { it.startsWith("- [") }.map { it.removePrefix("- ") }
            .sortedBy { f -> SEVERITIES.indexOfFirst { f.startsWith("[$it]") }.let { if (it < 0) SEVERITIES.size else it } }
        return buildString {
            append("You asked: \"$question\"")
            if (messages.size > 1) append(" (after ${messages.size - 1} earlier messages)")
            append(". ")
            when {
                router == null -> append("No router report was shared, so this answer is general: keep RouterOS up to date and drop input from outside.")
                findings.isEmpty() -> append("The report for $router lists no findings.")
                else -> {
                    append("The report for $router lists ${findings.size} findings, to fix in this order:")
                    findings.forEachIndexed { i, f -> append("\n${i + 1}. $f") }
                }
            }
        }
    }

    private fun caller(ex: HttpExchange): Account {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val access = accessTokens[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: throw refused(401, "unauthorized", "Access token missing, unknown or expired")
        return accounts.getValue(access.phone)
    }

    private fun ownHook(ex: HttpExchange, id: String): Hook =
        hooks[id]?.takeIf { it.owner == caller(ex).phone } ?: throw refused(404, "not_found", "Unknown hook")

    private fun userJson(a: Account) = buildJsonObject {
        put("phone", a.phone); put("firstName", a.firstName); put("lastName", a.lastName)
        put("email", a.email); put("profileComplete", a.profileComplete)
    }

    private fun hookJson(h: Hook) = buildJsonObject {
        put("id", h.id); put("routerName", h.routerName); put("notifySms", h.notifySms)
        put("notifyEmail", h.notifyEmail); put("createdAt", h.createdAt); put("lastSeenAt", h.lastSeenAt)
        put("offline", OffsetDateTime.parse(h.lastSeenAt ?: h.createdAt).isBefore(OffsetDateTime.now().minus(OFFLINE_AFTER)))
    }

    private fun eventJson(e: Event) = buildJsonObject {
        put("id", e.id); put("hookId", e.hook.id); put("routerName", e.hook.routerName); put("kind", e.kind)
        put("target", e.target); put("state", e.state); put("receivedAt", e.receivedAt)
        putJsonArray("channels") { e.channels.forEach { add(JsonPrimitive(it)) } }
    }

    private fun errorJson(code: String, message: String) = buildJsonObject { put("error", code); put("message", message) }

    private fun refused(status: Int, code: String, message: String) = Refused(Reply(status, errorJson(code, message)))

    private fun JsonObject.text(key: String): String =
        this[key]?.jsonPrimitive?.contentOrNull ?: throw refused(400, "invalid_request", "Missing $key")

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).toString()

    private fun log(line: String) = println("[backend] $line")

    companion object {
        private val PHONE = Regex("^\\+\\d{8,15}$")
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val SEVERITIES = listOf("CRITICAL", "HIGH", "MEDIUM", "LOW")
        /** Three missed heartbeats: the monitor runs every 30 s and beats every 10 runs (MonitorScript.kt). */
        private val OFFLINE_AFTER: Duration = Duration.ofMinutes(15)

        /**
         * One certificate per JVM, for the loopback address and localhost. Each Robolectric sandbox
         * loads this class anew, so it is kept in a system property that all of them share.
         */
        private val certificate: HeldCertificate by lazy {
            System.getProperty("fake-backend.certificate")?.let { HeldCertificate.decode(it) } ?: HeldCertificate.Builder()
                .addSubjectAlternativeName(InetAddress.getLoopbackAddress().hostAddress)
                .addSubjectAlternativeName("localhost")
                .build()
                .also { System.setProperty("fake-backend.certificate", it.certificatePem() + it.privateKeyPkcs8Pem()) }
        }
        private val serverCertificates by lazy { HandshakeCertificates.Builder().heldCertificate(certificate).build() }

        /**
         * Makes the platform's default trust (what OkHttpClient.Builder() uses) accept the stand-in:
         * writes a PKCS12 trust store holding its certificate and points `javax.net.ssl.trustStore` at it.
         */
        @Synchronized fun trust() {
            if (trusted) return
            val file = File.createTempFile("fake-backend-trust", ".p12").apply { deleteOnExit() }
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("fake-backend", certificate.certificate)
            file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            trusted = true
        }

        private const val PASSWORD = "changeit"
        private var trusted = false
    }
}
