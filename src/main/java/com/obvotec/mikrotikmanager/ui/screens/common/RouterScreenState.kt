package com.obvotec.mikrotikmanager.ui.screens.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.obvotec.mikrotikmanager.data.routeros.RosError
import com.obvotec.mikrotikmanager.data.routeros.RosResult
import com.obvotec.mikrotikmanager.data.routeros.RouterConnections
import com.obvotec.mikrotikmanager.data.routeros.RouterOsClient
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtType

import java.util.Locale

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * `when` is used as an expression, so each new RosError subtype needs a branch here or compilation
 * fails.
 */
fun RosError.friendly(): FriendlyError = when (this) {
    RosError.AuthFailed -> FriendlyError(
        title = "Sign-in to the router failed",
        message = "The router rejected the username or password. Edit the router to update its credentials.",
        severe = true,
    )
    is RosError.Unreachable -> FriendlyError(
        title = "Can't reach the router",
        message = "Check that the router is on and reachable from this phone (Wi-Fi, VPN, firewall)." +
            message?.takeIf { it.isNotBlank() }?.let { " Details: $it" }.orEmpty(),
    )
    RosError.UntrustedCertificate -> FriendlyError(
        title = "Untrusted certificate",
        message = "The router's HTTPS certificate isn't trusted (it's probably self-signed). " +
            "If you expect that, edit the router and allow self-signed certificates.",
        severe = true,
    )
    is RosError.CertificateChanged -> FriendlyError(
        title = "Certificate changed",
        message = CERT_CHANGED_MESSAGE +
            "\n\nPinned: ${shortFingerprint(expectedSha256)}" +
            "\nNow:    ${shortFingerprint(actualSha256)}",
        severe = true,
        suggestEditRouter = true,
    )
    is RosError.Api -> {
        // A null or blank router message falls back to a generic text, e.g. "Request failed (HTTP
        // 500)."
        val detail = message?.takeIf { it.isNotBlank() } ?: "Request failed"
        FriendlyError(
            title = "The router returned an error",
            message = "$detail (HTTP $status).",
        )
    }
    RosError.RestUnavailable -> FriendlyError(
        title = "REST API not available",
        message = "This router doesn't offer the REST API. It needs RouterOS 7.1 or newer " +
            "with the www-ssl (or www) service enabled.",
    )
    is RosError.Unknown -> FriendlyError(
        title = "Something went wrong",
        message = message?.takeIf { it.isNotBlank() } ?: "An unexpected error occurred.",
    )
}

/** One-line, user-facing description of this [RosError] (for banners and snackbars). */
fun RosError.shortMessage(): String = when (this) {
    is RosError.CertificateChanged ->
        CERT_CHANGED_MESSAGE
    else -> with(friendly()) { "$title. $message" }
}

/** "ABCD…7890" — readable enough to eyeball, short enough for a dialog. */
private fun shortFingerprint(sha: String): String {
    // Separators such as colons are dropped. Locale.US keeps uppercasing independent of the device
    // language. A 64-char SHA-256 hex becomes the first 8 + "…" + the last 8; 16 chars or fewer
    // are shown whole.
    val hex = sha.filter { it.isLetterOrDigit() }.uppercase(Locale.US)
    return if (hex.length <= 16) hex else "${hex.take(8)}…${hex.takeLast(8)}"
}

const val CERT_CHANGED_MESSAGE =
    "This router's certificate changed. If you didn't reset or re-key the router, " +
        "someone may be intercepting the connection."

/**
 * Launch [block] and wait until it reports an error through its onError callback; the block's job
 * is then cancelled and that first [RosError] is returned.
 */
internal suspend fun pollUntilError(
    block: CoroutineScope.(onError: (RosError) -> Unit) -> Unit,
): RosError = coroutineScope {
    val errorDeferred = CompletableDeferred<RosError>()
    // complete() only takes the first error, so later onError calls are ignored. Coroutines the
    // block launches on its receiver scope are children of pollJob and stop with it.
    val pollJob = launch { block { errorDeferred.complete(it) } }
    val error = errorDeferred.await()
    // Without this cancel, coroutineScope would wait for the still-running poll and never return.
    // If the block never reports an error, this function suspends until the caller is cancelled.
    pollJob.cancel()
    error
}

/**
 * Resolve the router's [RouterOsClient] and run [block], folding client-resolution failure into a
 * [RosError.Unknown]. A [kotlinx.coroutines.CancellationException] is rethrown, never swallowed.
 */
internal suspend fun <T> RouterConnections.call(
    routerId: String,
    block: suspend (RouterOsClient) -> RosResult<T>,
): RosResult<T> {
    val client = try {
        client(routerId)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        return RosResult.Err(RosError.Unknown(e.message))
    }
    // Only client resolution is wrapped; anything the block throws propagates unchanged.
    return block(client)
}

// ─────────────────────────────────────────────────────────────────────────────
//  Compose UI helpers
// ─────────────────────────────────────────────────────────────────────────────

/**
 * A lifecycle-aware poller: runs [poll] while the caller's lifecycle is at least STARTED, cancels it
 * when the lifecycle drops below that and restarts it when it comes back. Re-launches whenever [key]
 * changes (e.g. the selected router). The polling loop itself is supplied by the caller as the
 * suspend [poll] block; this composable just owns the lifecycle.
 */
@Composable
fun PollWhileVisible(key: Any, poll: suspend () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Lifecycle is part of the key so a different owner restarts the effect instead of watching a
    // stale one.
    androidx.compose.runtime.LaunchedEffect(key, lifecycle) {
        // Each return to STARTED runs poll from the top, so state held inside poll does not
        // survive a stop.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            poll()
        }
    }
}

/** Full-width card explaining there's no router selected, with a button to go to Routers. */
@Composable
fun NoRouterCard(onOpenRouters: () -> Unit) {
    com.obvotec.mikrotikmanager.ui.components.MtCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(20.dp),
        spacing = 10.dp,
    ) {
        Text("No router selected", style = MtType.h2)
        Text(
            text = "Add a router or pick one on the Routers tab to see its data here.",
            style = MtType.bodyMuted,
        )
        com.obvotec.mikrotikmanager.ui.components.MtButton(
            text = "Go to Routers",
            onClick = onOpenRouters,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            height = 48.dp,
        )
    }
}

/** Spinner + "Connecting to the router…" card. */
@Composable
fun LoadingCard(text: String = "Connecting to the router…") {
    com.obvotec.mikrotikmanager.ui.components.MtCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(20.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = MtColors.accent,
                trackColor = Color.Transparent,
            )
            Text(text = text, style = MtType.bodyMuted)
        }
    }
}

/**
 * Renders a [RosError] as a title + message card. Severe failures get a red card; an "Edit router"
 * action (via [onEditRouter]) is offered when the error suggests it, and a "Retry" button is always shown.
 */
@Composable
fun RosErrorCard(
    error: RosError,
    onRetry: () -> Unit,
    onEditRouter: () -> Unit,
) {
    val friendly = error.friendly()
    com.obvotec.mikrotikmanager.ui.components.MtCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(20.dp),
        background = if (friendly.severe) MtColors.dangerTint else MtColors.surface,
        borderColor = if (friendly.severe) MtColors.dangerBorder else MtColors.border,
        spacing = 10.dp,
    ) {
        Text(
            text = friendly.title,
            style = MtType.h2.copy(color = if (friendly.severe) MtColors.danger else MtColors.text),
        )
        Text(
            text = friendly.message,
            style = if (friendly.severe) MtType.body else MtType.bodyMuted,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        ) {
            // When "Edit router" is offered it becomes the primary action and Retry is demoted;
            // both have weight 1f and split the row evenly.
            val retryKind = if (friendly.suggestEditRouter) com.obvotec.mikrotikmanager.ui.components.ButtonKind.Secondary
            else com.obvotec.mikrotikmanager.ui.components.ButtonKind.Primary
            com.obvotec.mikrotikmanager.ui.components.MtButton(
                text = "Retry",
                onClick = onRetry,
                kind = retryKind,
                modifier = Modifier.weight(1f),
                height = 48.dp,
            )
            // Among the cases in friendly(), only CertificateChanged passes suggestEditRouter =
            // true.
            if (friendly.suggestEditRouter) {
                com.obvotec.mikrotikmanager.ui.components.MtButton(
                    text = "Edit router",
                    onClick = onEditRouter,
                    kind = if (friendly.severe) com.obvotec.mikrotikmanager.ui.components.ButtonKind.Danger
                    else com.obvotec.mikrotikmanager.ui.components.ButtonKind.Primary,
                    modifier = Modifier.weight(1f),
                    height = 48.dp,
                )
            }
        }
    }
}

/** Inline failure banner showing [text] with a "Dismiss" button. */
@Composable
fun ActionErrorBanner(text: String, onDismiss: () -> Unit) {
    com.obvotec.mikrotikmanager.ui.components.MtCard(
        modifier = Modifier.fillMaxWidth(),
        background = MtColors.dangerTint,
        borderColor = MtColors.dangerBorder,
        padding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets long error text wrap in the remaining width instead of pushing
            // Dismiss off the row.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                com.obvotec.mikrotikmanager.ui.components.ErrorText(text)
            }
            com.obvotec.mikrotikmanager.ui.components.MtButton(
                text = "Dismiss",
                onClick = onDismiss,
                kind = com.obvotec.mikrotikmanager.ui.components.ButtonKind.Ghost,
                height = 32.dp,
                textStyle = MtType.small.copy(color = MtColors.link),
            )
        }
    }
}

/** Compact rate text: 12_300_000 → "12.3M". */
fun compactRate(bps: Long): String = when {
    // Zero and negative rates both show "0".
    bps <= 0 -> "0"
    bps < 1_000 -> "$bps"
    // Locale.US keeps "." as the decimal mark. Examples: 999 → "999", 1_500 → "2k", 12_300_000 →
    // "12.3M", 2_500_000_000 → "2.5G".
    // A rate that would round up to 1000 of a unit is shown in the next unit: 999_600 → "1.0M".
    bps < 999_500 -> String.format(java.util.Locale.US, "%.0fk", bps / 1e3)
    bps < 999_950_000 -> String.format(java.util.Locale.US, "%.1fM", bps / 1e6)
    else -> String.format(java.util.Locale.US, "%.1fG", bps / 1e9)
}
