/*
 * Validates the raw add-router form strings into per-field messages and turns a valid form into a
 * trimmed NewRouter.
 */
package com.obvotec.mikrotikmanager.data

import com.obvotec.mikrotikmanager.data.routeros.parseHostPort

data class RouterForm(
    val name: String = "",
    val host: String = "",
    val port: String = "443",
    val username: String = "",
    val password: String = "",
    val useHttps: Boolean = true,
    val trustSelfSigned: Boolean = false,
    val localHost: String = "",
)

/**
 * Each field yields a message or null; a port of "0" or "70000" gets "Use 1–65535".
 */
fun RouterForm.validate(): RouterFormErrors {
    val trimmedHost = host.trim()
    val portNum = port.trim().toIntOrNull()
    return RouterFormErrors(
        name = if (name.isBlank()) "Name is required" else null,
        host = if (trimmedHost.isEmpty()) "Host is required" else hostError(trimmedHost),
        port = if (portNum == null || portNum !in 1..65535) "Use 1–65535" else null,
        localHost = localHostError(localHost),
    )
}

private fun hostError(h: String): String? = when {
    h.any { it.isWhitespace() } -> "Host can’t contain spaces"
    h.contains("://") || h.contains('/') -> "Enter just the host or IP, without http:// or a path"
    else -> null
}

/**
 * Optional field — blank is fine, but if filled it must be a host/IP with an
 * optional :port.
 */
fun localHostError(input: String): String? {
    val trimmed = input.trim()
    if (trimmed.isEmpty()) return null
    // Checking first gives the specific space or scheme message rather than the generic format
    // one.
    hostError(trimmed)?.let { return it }
    val parsed = parseHostPort(trimmed, 443)
        ?: return "Use a host or IP, optionally with :port (1–65535)"
    return hostError(parsed.first)
}

/**
 * Call only once validate() reports isValid, since toInt() throws on a non-numeric port.
 */
fun RouterForm.toNewRouter(): NewRouter = NewRouter(
    name = name.trim(),
    host = host.trim(),
    port = port.trim().toInt(),
    username = username.trim(),
    password = password,
    useHttps = useHttps,
    trustSelfSigned = trustSelfSigned,
    localHost = localHost.trim().ifEmpty { null },
)
