/*
 * Turns each RosError case into one English sentence to show the user. Only the Unreachable text
 * uses the target and the useHttps flag. The Api and Unknown texts include the router's own
 * message when it is not blank.
 */
package com.obvotec.mikrotikmanager.data.routeros

/** Human-readable text for a [RosError]. */
fun RosError.userMessage(host: String? = null, port: Int? = null, useHttps: Boolean = true): String {
    // Builds the target as the host plus ":port" when a port is given, so host "gw" with port 443
    // gives "gw:443". A null or blank host gives "the router", and any port is then dropped.
    val target = host?.takeIf { it.isNotBlank() }?.let { if (port != null) "$it:$port" else it } ?: "the router"
    // A null or blank message falls back to the generic text, e.g. Api(500, null) gives "Router
    // error (500)."
    return when (this) {
        RosError.AuthFailed -> "Wrong username or password."
        is RosError.Unreachable -> "Can’t reach $target. Check the address and that the ${if (useHttps) "www-ssl" else "www"} service is enabled."
        RosError.UntrustedCertificate -> "The router’s certificate isn’t trusted. Turn on ‘Trust self-signed certificate’."
        is RosError.CertificateChanged -> "The router’s certificate has changed since it was pinned. If you didn’t re-key the router, someone may be intercepting the connection."
        RosError.RestUnavailable -> "REST API not available. RouterOS 7.1+ with the www or www-ssl service is required."
        is RosError.Api -> if (status == 403)
            "This user isn’t allowed to do that (check the policies of its user group)."
        else message?.takeIf { it.isNotBlank() }?.let { "Router error: $it" } ?: "Router error ($status)."
        is RosError.Unknown -> message?.takeIf { it.isNotBlank() }?.let { "Something went wrong: $it" } ?: "Something went wrong."
    }
}
