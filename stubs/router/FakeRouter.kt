// Stand-in for a router device: a small in-memory RouterOS answering its REST API (`/rest/...`) with
// Basic auth, over HTTP or over HTTPS with a self-signed certificate, on 127.0.0.1.
package stubs.router

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * One router. Menus that hold rows are in [tables] (path -> rows, each row keyed by `.id`); menus
 * that are a single record are in [menus]. Every value is a string, as RouterOS REST sends it.
 * Tests read and change both directly.
 */
class FakeRouter(val username: String = "admin", val password: String = "router-pass") {
    val host = "127.0.0.1"
    var port = 0
        private set
    var https = false
        private set
    val url: String get() = "${if (https) "https" else "http"}://$host:$port"

    /** Set while a reboot is under way: the server stops listening until [start] is called again. */
    @Volatile var rebooting = false
        private set

    /** The certificate served over HTTPS; setting it on a running HTTPS router restarts it on the same port. */
    var certificate: HeldCertificate = newCertificate()
        set(value) {
            field = value
            if (server is HttpsServer) { stop(); start(https = true) }
        }

    private var server: HttpServer? = null
    private var nextId = 0x100
    private var tick = 0L

    val menus: MutableMap<String, MutableMap<String, String>> = mutableMapOf(
        "system/identity" to mutableMapOf("name" to "edge-router"),
        "system/resource" to mutableMapOf(
            "uptime" to "3d4h5m6s", "version" to "7.16.1 (stable)", "cpu-load" to "7",
            "free-memory" to "805306368", "total-memory" to "1073741824", "board-name" to "RB5009UG+S+",
            "architecture-name" to "arm64",
        ),
        "system/routerboard" to mutableMapOf("routerboard" to "true", "model" to "RB5009UG+S+IN", "serial-number" to "HE10ABC123"),
        "ip/dns" to mutableMapOf("servers" to "9.9.9.9", "allow-remote-requests" to "true"),
        "ip/socks" to mutableMapOf("enabled" to "false"),
        "ip/proxy" to mutableMapOf("enabled" to "false"),
        "tool/mac-server" to mutableMapOf("allowed-interface-list" to "all"),
        "tool/mac-server/mac-winbox" to mutableMapOf("allowed-interface-list" to "LAN"),
        "tool/bandwidth-server" to mutableMapOf("enabled" to "true", "authenticate" to "true"),
        "ip/neighbor/discovery-settings" to mutableMapOf("discover-interface-list" to "all"),
        "ip/upnp" to mutableMapOf("enabled" to "false"),
        "snmp" to mutableMapOf("enabled" to "false"),
        "ip/ssh" to mutableMapOf("strong-crypto" to "false"),
    )

    val tables: MutableMap<String, MutableList<MutableMap<String, String>>> = mutableMapOf(
        "system/health" to rows(listOf("name" to "temperature", "value" to "41", "type" to "C"), listOf("name" to "voltage", "value" to "24.1", "type" to "V")),
        "interface" to rows(
            listOf("name" to "ether1", "type" to "ether", "running" to "true", "disabled" to "false", "comment" to "WAN"),
            listOf("name" to "ether2", "type" to "ether", "running" to "true", "disabled" to "false"),
            listOf("name" to "bridge", "type" to "bridge", "running" to "true", "disabled" to "false"),
            listOf("name" to "wlan1", "type" to "wlan", "running" to "false", "disabled" to "true"),
            listOf("name" to "wg0", "type" to "wg", "running" to "true", "disabled" to "false"),
        ),
        "ip/address" to rows(listOf("address" to "192.168.88.1/24", "network" to "192.168.88.0", "interface" to "bridge", "dynamic" to "false")),
        "ip/firewall/filter" to rows(
            listOf("chain" to "input", "action" to "accept", "connection-state" to "established,related", "disabled" to "false", "dynamic" to "false"),
            listOf("chain" to "forward", "action" to "passthrough", "comment" to "special dummy rule to show fasttrack counters", "disabled" to "false", "dynamic" to "true"),
            listOf("chain" to "input", "action" to "drop", "in-interface-list" to "!LAN", "comment" to "drop all not from LAN", "disabled" to "true", "dynamic" to "false"),
        ),
        "ip/firewall/nat" to rows(
            listOf("chain" to "srcnat", "action" to "masquerade", "out-interface-list" to "WAN", "disabled" to "false", "dynamic" to "false"),
            listOf("chain" to "dstnat", "action" to "dst-nat", "protocol" to "tcp", "dst-port" to "8080", "to-addresses" to "192.168.88.10", "to-ports" to "80", "disabled" to "true", "dynamic" to "false"),
            listOf("chain" to "pre-hotspot", "action" to "accept", "comment" to "hotspot", "disabled" to "false", "dynamic" to "true"),
        ),
        "ip/dhcp-server/lease" to rows(
            listOf("address" to "192.168.88.10", "mac-address" to "AA:BB:CC:00:00:10", "host-name" to "laptop", "status" to "bound", "dynamic" to "true"),
            listOf("address" to "192.168.88.20", "mac-address" to "AA:BB:CC:00:00:20", "host-name" to "printer", "status" to "bound", "dynamic" to "false"),
        ),
        "file" to rows(
            listOf("name" to "nightly.backup", "type" to "backup", "size" to "48213", "creation-time" to "2025-01-10 03:00:00"),
            listOf("name" to "export.rsc", "type" to "script", "size" to "9120", "creation-time" to "2025-01-11 12:30:00"),
        ),
        "ip/hotspot/active" to rows(
            listOf("user" to "guest1", "address" to "10.5.50.11", "mac-address" to "AA:BB:CC:01:00:11", "uptime" to "25m", "bytes-in" to "1048576", "bytes-out" to "4194304", "server" to "hotspot1", "login-by" to "http-chap"),
        ),
        "ppp/active" to rows(
            listOf("name" to "client-a", "service" to "pppoe", "caller-id" to "AA:BB:CC:02:00:21", "address" to "10.10.0.21", "uptime" to "2h10m"),
            listOf("name" to "client-b", "service" to "pppoe", "caller-id" to "AA:BB:CC:02:00:22", "address" to "10.10.0.22", "uptime" to "40m"),
        ),
        "ip/service" to rows(
            listOf("name" to "telnet", "port" to "23", "address" to "", "disabled" to "false"),
            listOf("name" to "ftp", "port" to "21", "address" to "", "disabled" to "true"),
            listOf("name" to "www", "port" to "80", "address" to "", "disabled" to "false"),
            listOf("name" to "ssh", "port" to "22", "address" to "192.168.88.0/24", "disabled" to "false"),
            listOf("name" to "www-ssl", "port" to "443", "address" to "", "disabled" to "true"),
            listOf("name" to "api", "port" to "8728", "address" to "", "disabled" to "true"),
            listOf("name" to "winbox", "port" to "8291", "address" to "", "disabled" to "false"),
            listOf("name" to "api-ssl", "port" to "8729", "address" to "", "disabled" to "true"),
        ),
        "user" to rows(
            listOf("name" to "admin", "group" to "full", "address" to "", "disabled" to "false"),
            listOf("name" to "monitor", "group" to "read", "address" to "192.168.88.0/24", "disabled" to "false"),
        ),
        "snmp/community" to rows(listOf("name" to "public", "addresses" to "::/0", "disabled" to "false")),
        "system/script" to mutableListOf(),
        "system/scheduler" to mutableListOf(),
    )

    /** The first row of [path] whose `name` is [name]. */
    fun row(path: String, name: String): MutableMap<String, String>? = tables[path]?.firstOrNull { it["name"] == name }

    /** Listens on an ephemeral port of 127.0.0.1 (the same port again after [stop] or a reboot). */
    fun start(https: Boolean = false): FakeRouter = synchronized(this) {
        this.https = https
        val address = InetSocketAddress(host, port)
        val s = if (https) HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(sslContext()) }
        else HttpServer.create(address, 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "fake-router").apply { isDaemon = true } }
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        port = s.address.port
        rebooting = false
        this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun newCertificate() = HeldCertificate.Builder().commonName("router").addSubjectAlternativeName(host).build()

    private fun sslContext() = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()

    private fun rows(vararg rows: List<Pair<String, String>>): MutableList<MutableMap<String, String>> =
        rows.mapTo(mutableListOf()) { newRow(it.toMap()) }

    private fun newRow(fields: Map<String, String>): MutableMap<String, String> =
        linkedMapOf(".id" to "*${Integer.toHexString(nextId++).uppercase()}").apply { putAll(fields) }

    private class Reply(val code: Int, val body: JsonElement?)

    private fun ok(body: JsonElement?) = Reply(200, body)

    private fun error(code: Int, message: String, detail: String? = null) = Reply(code, buildJsonObject {
        put("error", code)
        put("message", message)
        if (detail != null) put("detail", detail)
    })

    private fun handle(ex: HttpExchange) {
        // Only the single username and password given to the constructor are accepted; the "user"
        // table is never consulted, unlike RouterOS, which checks logins against its own user
        // list, so editing that table changes no login.
        val expected = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
        val path = ex.requestURI.path.removePrefix("/rest/").trimEnd('/')
        val reply = when {
            !ex.requestURI.path.startsWith("/rest/") -> error(404, "Not Found")
            ex.requestHeaders.getFirst("Authorization") != expected -> error(401, "Unauthorized")
            else -> {
                val text = ex.requestBody.readBytes().decodeToString()
                val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as JsonObject
                // Every body field is stored under the name and value sent, with no check;
                // RouterOS answers an unknown property or a bad value with 400.
                synchronized(this) { route(ex.requestMethod, path, body.mapValues { it.value.jsonPrimitive.content }) }
            }
        }
        val bytes = reply.body?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        if (path == "system/reboot" && reply.code == 200) {
            rebooting = true
            thread(isDaemon = true) { Thread.sleep(50); stop() }
        }
    }

    private fun route(method: String, path: String, body: Map<String, String>): Reply {
        menus[path]?.let { menu ->
            return when (method) {
                "GET" -> ok(menu.json())
                "PATCH" -> { menu.putAll(body); ok(menu.json()) }
                else -> error(400, "Bad Request", "no such command")
            }
        }
        // The query string never reaches this method, so a GET on a table always returns every row
        // with every field; RouterOS filters rows by query parameters and trims fields by
        // `.proplist`.
        tables[path]?.let { table ->
            return when (method) {
                "GET" -> ok(JsonArray(table.map { it.json() }))
                "PUT" -> newRow(body).let { table += it; ok(it.json()) }
                else -> error(400, "Bad Request", "no such command")
            }
        }
        val parent = path.substringBeforeLast('/')
        val last = path.substringAfterLast('/')
        val table = tables[parent]
        if (table != null && last.startsWith("*")) {
            val row = table.firstOrNull { it[".id"] == last } ?: return error(404, "Not Found", "no such item")
            return when (method) {
                "GET" -> ok(row.json())
                "PATCH" -> { row.putAll(body - ".id"); ok(row.json()) }
                "DELETE" -> { table.remove(row); Reply(204, null) }
                else -> error(400, "Bad Request", "no such command")
            }
        }
        if (method != "POST") return error(400, "Bad Request", "no such command")
        return when {
            table != null && last == "add" -> newRow(body).let { table += it; ok(JsonObject(mapOf("ret" to JsonPrimitive(it[".id"])))) }
            table != null && last == "remove" || path == "ip/dhcp-server/lease/make-static" -> {
                val rows = table ?: tables.getValue("ip/dhcp-server/lease")
                val row = rows.firstOrNull { it[".id"] == body[".id"] } ?: return error(400, "Bad Request", "no such item")
                if (last == "remove") rows.remove(row) else row["dynamic"] = "false"
                ok(JsonArray(emptyList()))
            }
            path == "system/backup/save" -> {
                val name = body["name"]?.takeIf { it.isNotBlank() } ?: "backup"
                tables.getValue("file") += newRow(mapOf("name" to "$name.backup", "type" to "backup", "size" to "${40_000 + nextId}", "creation-time" to LocalDateTime.now().format(CLOCK)))
                ok(JsonArray(emptyList()))
            }
            path == "system/reboot" -> ok(JsonArray(emptyList()))
            path == "interface/monitor-traffic" -> ok(JsonArray(traffic(body["interface"].orEmpty().split(',').toSet())))
            path == "execute" -> execute(body["script"].orEmpty())
            else -> error(400, "Bad Request", "no such command")
        }
    }

    /** One reading per named interface: running ones carry a rate that changes on every reading. */
    private fun traffic(names: Set<String>?): List<JsonObject> {
        tick++
        return tables.getValue("interface").filter { names == null || it["name"] in names }.mapIndexed { i, row ->
            val up = row["running"] == "true" && row["disabled"] != "true"
            val rx = if (up) 1_000_000L + (tick * 370_000L + i * 90_000L) % 4_000_000L else 0L
            buildJsonObject {
                put("name", row["name"])
                put("rx-bits-per-second", rx.toString())
                put("tx-bits-per-second", (rx / 4).toString())
            }
        }
    }

    /** The scripts the app sends: a traffic monitor, or a menu `print` typed in the terminal. */
    private fun execute(script: String): Reply {
        // Only a traffic monitor or a `print` is understood here, and any other script gets the
        // 400 below; RouterOS runs any valid script.
        val s = script.trim()
        if ("monitor-traffic" in s) return ret(traffic(null).joinToString(";") { r -> r.entries.joinToString(";") { (k, v) -> "$k=${v.jsonPrimitive.content}" } })
        if (s.startsWith("/") && s.endsWith("print")) {
            val path = s.removeSuffix("print").trim('/', ' ').replace(' ', '/').replace("//", "/")
            // Output is plain `key: value` lines for a single menu and numbered `key=value` lines
            // for a table, not the column layout of RouterOS's own `print`.
            menus[path]?.let { m -> return ret(m.entries.joinToString("\n") { (k, v) -> "$k: $v" }) }
            tables[path]?.let { t ->
                return ret(t.mapIndexed { i, row -> "$i " + (row - ".id").entries.joinToString(" ") { (k, v) -> "$k=$v" } }.joinToString("\n"))
            }
        }
        return error(400, "Bad Request", "bad command name ${s.substringBefore(' ')} (line 1 column 1)")
    }

    private fun ret(text: String) = ok(JsonObject(mapOf("ret" to JsonPrimitive(text))))

    private fun Map<String, String>.json() = JsonObject(mapValues { JsonPrimitive(it.value) })

    private companion object {
        /** The router clock's format, as in the `creation-time` of the files above. */
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
