/*
 * Reads a fixed set of RouterOS menus into an AuditSnapshot, grades it into an AuditReport, and
 * renders that report as plain text. collectSnapshot runs all reads concurrently. It fails only
 * when the service list or the firewall filter cannot be read; every other read ends up null.
 * analyze first computes whether a catch-all input drop exists, and that one boolean drives
 * serviceExposure and several other severities. toAssistantContext then formats the finished
 * report, so the intended call order is collectSnapshot, then analyze, then toAssistantContext.
 */
package com.obvotec.mikrotikmanager.data.audit

import com.obvotec.mikrotikmanager.data.routeros.RosResult
import com.obvotec.mikrotikmanager.data.routeros.RouterOsClient
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Keys a firewall rule may carry and still count as matching all input traffic.
// Any other key (dst-port, protocol, src-address, ...) narrows the rule to
// specific traffic.
private val CatchAllKeys = setOf(
    ".id", ".nextid", "chain", "action", "disabled", "dynamic", "invalid",
    "comment", "log", "log-prefix", "in-interface", "in-interface-list",
    "connection-state", "bytes", "packets", "reject-with"
)

/** True if the value under [key] is "true" or "yes". */
private fun Map<String, String>.flag(key: String): Boolean =
    this[key] == "true" || this[key] == "yes"

/**
 * Whether the input chain has an enabled drop, reject or tarpit rule that uses
 * no match keys beyond [CatchAllKeys]. A `connection-state` on that rule is
 * accepted only if it includes `new`.
 */
fun hasCatchAllInputDrop(inputFilter: List<Map<String, String>>): Boolean =
    inputFilter.any { row ->
        row["chain"] == "input" &&
            row["action"] in setOf("drop", "reject", "tarpit") &&
            !row.flag("disabled") &&
            row.keys.all { it in CatchAllKeys } &&
            row["connection-state"].orEmpty().let { it.isEmpty() || ("new" in it.split(',')) }
    }

// Services that send passwords unencrypted.
private val CleartextServices = setOf("telnet", "ftp", "www", "api")

/**
 * The severity a single enabled service gets (or null, if it isn't flagged).
 *
 * [restricted] means the service has an `address=` set; its value isn't parsed.
 * [inputProtected] means the router's own input firewall has a catch-all drop
 * (see [hasCatchAllInputDrop]).
 */
fun serviceExposure(
    name: String,
    port: Int,
    restricted: Boolean,
    inputProtected: Boolean,
    usedByApp: Boolean,
): Severity? {
    // Worked cases: telnet, unrestricted, no input drop and unused gives Critical. www-ssl with
    // the same inputs gives High. www behind the input drop gives Medium. ssh restricted by
    // address gives null.
    val cleartext = name in CleartextServices
    // The branch order matters: restricted is tested first, so an address-limited service never
    // rates above Low, even when no input drop exists.
    return when {
        // Restricted by address: only a cleartext service the app doesn't use is flagged.
        restricted -> if (cleartext && !usedByApp) Severity.Low else null
        // Open to any address with no input drop in front of it.
        !inputProtected -> when {
            // The app needs this service, so it can only be restricted, not disabled.
            usedByApp -> Severity.High
            // Cleartext logins and the remote-administration services.
            cleartext || name == "ssh" || name == "winbox" -> Severity.Critical
            else -> Severity.High
        }
        // Behind the input drop, a cleartext service is still worth a note.
        cleartext -> Severity.Medium
        else -> null
    }
}

/** Runs every read concurrently. */
suspend fun collectSnapshot(client: RouterOsClient): RosResult<AuditSnapshot> = coroutineScope {
    // The first row of a menu, or null if the read failed.
    suspend fun one(path: String): Map<String, String>? =
        (client.print(path) as? RosResult.Ok<List<Map<String, String>>>)?.value?.firstOrNull()

    // All rows of a menu, or null if the read failed.
    suspend fun many(path: String): List<Map<String, String>>? =
        (client.print(path) as? RosResult.Ok<List<Map<String, String>>>)?.value

    // Services and the firewall filter are required: if either read fails, the audit
    // fails. Every other read is optional and ends up null in the snapshot.
    val services = async { client.print("ip/service") }
    // Both required reads start at once, alongside the optional ones below, so total latency is
    // roughly that of the slowest single read.
    val filter = async { client.print("ip/firewall/filter") }
    // associateWith maps each path to a Deferred that is already running. one() turns a failed
    // read into null, and it also returns null for a successful read with no rows, because of
    // firstOrNull.
    val tolerant = listOf(
        "system/identity",
        "system/resource",
        "ip/dns",
        "ip/socks",
        "ip/proxy",
        "tool/mac-server",
        "tool/mac-server/mac-winbox",
        "tool/bandwidth-server",
        "ip/neighbor/discovery-settings",
        "ip/upnp",
        "snmp",
        "ip/ssh",
    ).associateWith { path -> async { one(path) } }
    // These two need every row, so they use many(); a failed read leaves the whole list null
    // rather than empty.
    val users = async { many("user") }
    val communities = async { many("snmp/community") }

    // The awaits are ordered, so a services error is reported even when the filter read also
    // failed.
    val s = services.await()
    // Returning early does not cancel the other async reads, so coroutineScope still waits for all
    // of them to finish before the Err is handed back.
    if (s is RosResult.Err) return@coroutineScope s
    val f = filter.await()
    if (f is RosResult.Err) return@coroutineScope f
    // getValue throws for a path missing from tolerant, so any new optional field must also be
    // added to that list.
    fun opt(path: String): Deferred<Map<String, String>?> = tolerant.getValue(path)

    // The casts below rely on s and f being Ok once Err has been excluded.
    RosResult.Ok(
        AuditSnapshot(
            identity = opt("system/identity").await()?.get("name"),
            resource = opt("system/resource").await(),
            services = (s as RosResult.Ok<List<Map<String, String>>>).value,
            inputFilter = (f as RosResult.Ok<List<Map<String, String>>>).value.filter { it["chain"] == "input" },
            dns = opt("ip/dns").await(),
            users = users.await(),
            socks = opt("ip/socks").await(),
            proxy = opt("ip/proxy").await(),
            macServer = opt("tool/mac-server").await(),
            macWinbox = opt("tool/mac-server/mac-winbox").await(),
            bandwidthServer = opt("tool/bandwidth-server").await(),
            neighborDiscovery = opt("ip/neighbor/discovery-settings").await(),
            upnp = opt("ip/upnp").await(),
            snmp = opt("snmp").await(),
            snmpCommunities = communities.await(),
            ssh = opt("ip/ssh").await(),
        ),
    )
}

/**
 * Builds findings in a fixed order, then sorts them by severity. When app is null, no service
 * counts as used by the app.
 */
fun analyze(snap: AuditSnapshot, app: AppAccess? = null): AuditReport {
    val findings = mutableListOf<Finding>()
    // Computed once and reused: it gates the firewall finding, every service severity, the DNS
    // check and the proxy severity.
    val inputProtected = hasCatchAllInputDrop(snap.inputFilter)

    if (!inputProtected) {
        // The fix accepts established and related traffic, ICMP and the LAN interface list before
        // the final drop. The final drop is needed for hasCatchAllInputDrop to report true.
        findings += Finding(
            id = "input-firewall",
            severity = Severity.Critical,
            title = "No firewall protects the router itself",
            detail = "The input chain has no final drop rule for traffic from outside, so every " +
                "enabled service below is reachable from the internet (if the router has a public " +
                "address).",
            fix = """
                /ip/firewall/filter
                add chain=input action=accept connection-state=established,related,untracked
                add chain=input action=drop connection-state=invalid
                add chain=input action=accept protocol=icmp
                add chain=input action=accept in-interface-list=LAN
                add chain=input action=drop in-interface-list=!LAN comment="drop all not from LAN"
            """.trimIndent(),
        )
    }

    // --- management services -------------------------------------------------
    val exposed = mutableListOf<String>()
    // The summary and the findings are built in the same pass, so the summary order follows the
    // router's service list.
    for (svc in snap.services) {
        // A row without a name is skipped entirely and appears in neither the summary nor the
        // findings.
        val name = svc["name"] ?: continue
        // The fallback chain is a numeric port=, then defaultPorts, then 0. For example, ssh with
        // no port gives 22, and an unknown name with port "x" gives 0.
        val port = svc["port"]?.toIntOrNull() ?: defaultPorts[name] ?: 0
        // flag() accepts both "true" and "yes", since either spelling may appear in the reply.
        val disabled = svc.flag("disabled")
        // A missing address is treated the same as an empty one, meaning any address.
        val address = svc["address"] ?: ""  // empty = allowed from any address
        // The service this app itself connects through.
        val inUse = app != null && name == app.service
        // Disabled is checked first, so a disabled service with an address still reads as
        // "disabled".
        val state = when {
            disabled -> "disabled"
            address.isEmpty() -> "enabled, allowed from anywhere"
            else -> "enabled, allowed from $address"
        }
        // Disabled services are recorded too, for example "telnet:23 disabled", because this runs
        // before the continue.
        exposed += "$name:$port $state" + if (inUse) " (used by this app)" else ""
        // Disabled services yield no finding regardless of address or firewall state.
        if (disabled) continue

        // The port is passed through to serviceExposure, but only name and the flags decide the
        // result.
        val severity = serviceExposure(
            name,
            port,
            restricted = address.isNotEmpty(),
            inputProtected = inputProtected,
            usedByApp = inUse,
        ) ?: continue
        // The id is derived from the service name, so two rows with the same name produce two
        // findings with the same id.
        findings += Finding(
            id = "service-$name",
            severity = severity,
            title = "$name is enabled on port $port" +
                if (address.isEmpty()) " for any address" else "",
            detail = buildString {
                // Only the address decides this opening sentence; the cleartext and in-use notes
                // are appended after it.
                append(
                    if (address.isEmpty()) "Anyone who can reach the router may try to log in."
                    else "Allowed from $address."
                )
                // The same CleartextServices set drives the severity and this note, so the two
                // stay consistent.
                if (name in CleartextServices) append(" $name sends passwords unencrypted.")
                // A cleartext service the app uses gets the address fix instead of disabled=yes.
                if (inUse) append(" This app connects through it: restrict it, don't disable it.")
            },
            fix = if (inUse) {
                // Disabling it would cut the app off from the router.
                "/ip/service/set $name address=<your-management-subnet>"
            } else if (name in CleartextServices) {
                "/ip/service/set $name disabled=yes"
            } else {
                "/ip/service/set $name address=<your-management-subnet>"
            },
        )
    }

    // --- dns open resolver ---------------------------------------------------
    snap.dns?.let {
        // An open resolver is reported only without an input drop; behind the drop,
        // allow-remote-requests alone is not flagged.
        if (it.flag("allow-remote-requests") && !inputProtected) {
            // The severity is fixed at High because this branch is reached only when
            // inputProtected is false.
            findings += Finding(
                id = "dns-open-resolver",
                severity = Severity.High,
                title = "DNS server answers requests from outside",
                detail = "allow-remote-requests=yes without an input drop makes the router an open " +
                    "resolver used in DNS amplification attacks.",
                fix = "/ip/dns/set allow-remote-requests=no   # or add the input firewall first",
            )
        }
    }

    // --- socks ----------------------------------------------------------------
    snap.socks?.let {
        // SOCKS is flagged whenever it is enabled; the input firewall does not lower its severity.
        if (it.flag("enabled")) findings += Finding(
            id = "socks",
            severity = Severity.High,
            title = "SOCKS proxy is enabled",
            detail = "An open SOCKS proxy is abused to relay other people's traffic through your IP.",
            fix = "/ip/socks/set enabled=no",
        )
    }

    // --- web proxy ------------------------------------------------------------
    snap.proxy?.let {
        // The input drop only lowers the severity from High to Medium here; it never suppresses
        // the finding.
        if (it.flag("enabled")) findings += Finding(
            id = "proxy",
            severity = if (inputProtected) Severity.Medium else Severity.High,
            title = "Web proxy is enabled",
            detail = "Unless it's restricted, the web proxy can be used as an open proxy.",
            fix = "/ip/proxy/set enabled=no",
        )
    }

    // --- mac telnet / winbox ----------------------------------------------------
    snap.macServer?.let { ms ->
        if (ms["allowed-interface-list"] == "all") findings += Finding(
            id = "mac-telnet",
            severity = Severity.Medium,
            title = "MAC Telnet is allowed on all interfaces",
            detail = "Anyone on any connected layer-2 segment (including WAN) can open a MAC Telnet session.",
            fix = "/tool/mac-server/set allowed-interface-list=LAN",
        )
    }
    // Only the literal value "all" triggers this, so a custom interface list that includes WAN is
    // not reported.
    snap.macWinbox?.let { ms ->
        if (ms["allowed-interface-list"] == "all") findings += Finding(
            id = "mac-winbox",
            severity = Severity.Medium,
            title = "MAC Winbox is allowed on all interfaces",
            detail = "Winbox over MAC works even without an IP address and bypasses the IP firewall.",
            fix = "/tool/mac-server/mac-winbox/set allowed-interface-list=LAN",
        )
    }

    // --- upnp -----------------------------------------------------------------
    snap.upnp?.let {
        // UPnP is reported at Medium whenever enabled, independent of inputProtected.
        if (it.flag("enabled")) findings += Finding(
            id = "upnp",
            severity = Severity.Medium,
            title = "UPnP is enabled",
            detail = "Devices on the LAN (or malware on them) can open ports to the internet without you knowing.",
            fix = "/ip/upnp/set enabled=no",
        )
    }

    // --- snmp -------------------------------------------------------------------
    snap.snmp?.let {
        // SNMP that is enabled but has no enabled "public" community produces nothing.
        if (it.flag("enabled")) {
            // A failed community read is null, and orEmpty turns it into no finding rather than an
            // error.
            val publicCommunity = snap.snmpCommunities.orEmpty().any { c ->
                c["name"] == "public" && !c.flag("disabled")
            }
            // Matching is by the exact name "public"; a renamed default community is not detected.
            if (publicCommunity) findings += Finding(
                id = "snmp-public",
                severity = Severity.Medium,
                title = "SNMP uses the default \"public\" community",
                detail = "Anyone who can reach SNMP can read the router's configuration details.",
                fix = "/snmp/community/set [find name=public] addresses=<monitoring-server>/32   " +
                    "# or disable SNMP",
            )
        }
    }

    // --- default admin ----------------------------------------------------------
    snap.users?.let { users ->
        val defaultAdmin = users.any { it["name"] == "admin" && !it.flag("disabled") }
        // A disabled admin account is not reported, so the suggested fix clears this finding once
        // applied.
        if (defaultAdmin) findings += Finding(
            id = "admin-user",
            severity = Severity.Medium,
            title = "The default \"admin\" user exists",
            detail = "Brute-force attacks try \"admin\" first. Use a personal account with a strong password.",
            fix = "/user/add name=<new-name> group=full password=<strong-password>\n" +
                "/user/disable admin   # after testing the new user",
        )
    }
    // This is a second pass over the same list, producing one aggregate finding rather than one
    // per user.
    snap.users?.let { users ->
        val unrestricted = users.count {
            // Example: three full users, one with address= set and one disabled, gives a count of
            // 1.
            it["group"] == "full" && it["address"].isNullOrEmpty() && !it.flag("disabled")
        }
        // The count goes into the title, so the finding text changes with the number of users.
        if (unrestricted > 0) findings += Finding(
            id = "users-unrestricted",
            severity = Severity.Low,
            title = "$unrestricted full-access user(s) can log in from any address",
            detail = "Limiting users to management subnets stops stolen passwords from working elsewhere.",
            fix = "/user/set <name> address=<your-management-subnet>",
        )
    }

    // --- neighbor discovery -------------------------------------------------------
    snap.neighborDiscovery?.let {
        // Only the exact value "all" is flagged, matching the MAC server checks.
        if (it["discover-interface-list"] == "all") findings += Finding(
            id = "neighbor-discovery",
            severity = Severity.Low,
            title = "Neighbor discovery runs on all interfaces",
            detail = "The router announces its model and version on every port, including WAN.",
            fix = "/ip/neighbor/discovery-settings/set discover-interface-list=LAN",
        )
    }

    // --- bandwidth server ----------------------------------------------------------
    snap.bandwidthServer?.let {
        // The read is optional, so a router whose bandwidth-server read fails yields no finding
        // here.
        if (it.flag("enabled")) findings += Finding(
            id = "bandwidth-server",
            severity = Severity.Low,
            title = "Bandwidth test server is enabled",
            detail = "It can be used to saturate your link. Enable it only while testing.",
            fix = "/tool/bandwidth-server/set enabled=no",
        )
    }

    // --- ssh strong crypto -----------------------------------------------------------
    snap.ssh?.let {
        // Only an explicit "false" or "no" is flagged; an absent strong-crypto key gives no
        // finding.
        if (it["strong-crypto"] == "false" || it["strong-crypto"] == "no") findings += Finding(
            id = "ssh-crypto",
            severity = Severity.Low,
            title = "SSH allows weak ciphers",
            detail = "strong-crypto=no keeps legacy ciphers and key exchanges enabled.",
            fix = "/ip/ssh/set strong-crypto=yes",
        )
    }

    // sortedBy is stable, so findings of equal severity keep the order they were added above. The
    // severity order follows the declaration order of Severity.
    return AuditReport(
        routerName = snap.identity ?: "router",
        version = snap.resource?.get("version"),
        board = snap.resource?.get("board-name"),
        findings = findings.sortedBy { it.severity },
        inputProtected = inputProtected,
        serviceSummary = exposed,
    )
}

/** A plain-text summary of the report, used as context for the assistant. */
fun AuditReport.toAssistantContext(): String = buildString {
    // With board "B" and no version, this line is "Router: name (B)". With both null, joinToString
    // would give " ()", which takeIf turns into null and orEmpty into an empty string.
    appendLine("Router: $routerName" + listOfNotNull(board, version?.let { "RouterOS $it" })
        .joinToString(", ", " (", ")").takeIf { board != null || version != null }.orEmpty())
    // "NO" is uppercased so a missing drop stands out in the text.
    appendLine("Input firewall catch-all drop from outside: ${if (inputProtected) "yes" else "NO"}")
    // serviceSummary lists disabled services as well, so this section also shows what is switched
    // off.
    appendLine("Management services:")
    serviceSummary.forEach { appendLine("- $it") }
    // The count covers all findings; none is filtered out at this stage.
    appendLine("Audit findings (${findings.size}):")
    // An explicit "none" keeps the section from ending without any entry.
    if (findings.isEmpty()) appendLine("- none")
    findings.forEach {
        // Each entry reads, for example, "- [HIGH] title. detail", with the severity's enum name
        // uppercased.
        appendLine("- [${it.severity.name.uppercase()}] ${it.title}. ${it.detail}")
    }
}.trim()

/** The default port for each management service, used when `port=` is absent or not a number. */
private val defaultPorts = mapOf(
    "telnet" to 23,
    "ftp" to 21,
    "www" to 80,
    "ssh" to 22,
    "www-ssl" to 443,
    "api" to 8728,
    "api-ssl" to 8729,
    "winbox" to 8291,
)
