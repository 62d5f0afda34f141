package com.obvotec.mikrotikmanager.data.routeros

/**
 * Parses "host:port", "host", "[ipv6]", or "[ipv6]:port" into (host, port).
 * Validates the port range (1-65535). Returns null if parsing/validation fails.
 */
fun parseHostPort(input: String, defaultPort: Int): Pair<String, Int>? {
    val s = input.trim()
    if (s.isEmpty()) return null
    return if (s.startsWith("[")) {
        // [ipv6]:port form
        val close = s.indexOf(']')
        // No ']' (-1) and "[]" (1) both fail, so the brackets must hold a non-empty host.
        if (close < 2) return null
        val host = s.substring(1, close)
        val rest = s.substring(close + 1)
        when {
            rest.isEmpty() -> host to defaultPort
            rest.startsWith(":") -> {
                val port = rest.substring(1).toIntOrNull() ?: return null
                if (port !in 1..65535) return null
                host to port
            }
            else -> null
        }
    } else if (s.count { it == ':' } == 1) {
        // Exactly one colon means host:port. An unbracketed IPv6 address has several colons, so it
        // takes the bare-host branch and the default port.
        val host = s.substringBefore(':')
        val port = s.substringAfter(':').toIntOrNull() ?: return null
        if (port !in 1..65535) return null
        if (host.isEmpty()) return null
        host to port
    } else {
        // Bare host (or bare IPv6) — no port component, no brackets.
        s to defaultPort
    }
}

/** The public endpoint: these params without the local host. */
fun ConnectionParams.publicEndpoint(): ConnectionParams =
    copy(localHost = null)

/**
 * The optional local endpoint as a full ConnectionParams (same settings, just the local host/port
 * and a short connect timeout), or null when no local host is set or it parses to nothing.
 */
fun ConnectionParams.localEndpoint(): ConnectionParams? {
    val raw = localHost?.takeIf { it.isNotBlank() } ?: return null
    // When the local host has no port, the local endpoint reuses the public port.
    val (h, p) = parseHostPort(raw, port) ?: return null
    // Keep the public hostname for TLS verification unless an explicit one is set.
    val publicHost = host.trim().removePrefix("[").removeSuffix("]")
    return copy(
        host = h,
        port = p,
        localHost = null,
        tlsHostname = tlsHostname ?: publicHost,
        connectTimeoutMillis = LOCAL_CONNECT_TIMEOUT_MS
    )
}

/** How long to wait for the LAN endpoint to connect, in milliseconds. */
const val LOCAL_CONNECT_TIMEOUT_MS: Long = 1_500

fun RosError.isConnectPhase(): Boolean =
    this is RosError.Unreachable && connectPhase
