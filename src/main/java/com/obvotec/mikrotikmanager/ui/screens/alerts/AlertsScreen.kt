/*
 * Renders the alerts screen for the selected router. The top composable gets an AlertsViewModel
 * from a factory over the app container, polls it while visible and turns its state flow into
 * AlertsContent. AlertsContent draws a header with three tabs, then the error and notice banners,
 * then the events, watch or channels content. Two confirmation dialogs sit outside the page and
 * are driven by `script` and `stopRequested`. All input goes back through the AlertsActions
 * callbacks, which here are view-model method references or navigation lambdas. Plain helpers map
 * the event kind and state strings to colours and titles, and format ISO timestamps.
 */
package com.obvotec.mikrotikmanager.ui.screens.alerts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.data.alerts.WatchKind
import com.obvotec.mikrotikmanager.data.remote.AlertEvent
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.Badge
import com.obvotec.mikrotikmanager.ui.components.ButtonKind
import com.obvotec.mikrotikmanager.ui.components.Dot
import com.obvotec.mikrotikmanager.ui.components.MtButton
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtListCard
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.MtSwitch
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.navigation.Routes
import com.obvotec.mikrotikmanager.ui.screens.common.ActionErrorBanner
import com.obvotec.mikrotikmanager.ui.screens.common.LoadingCard
import com.obvotec.mikrotikmanager.ui.screens.common.NoRouterCard
import com.obvotec.mikrotikmanager.ui.screens.common.PollWhileVisible
import com.obvotec.mikrotikmanager.ui.screens.common.RosErrorCard
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

// Alerts for one router: events, watched links and delivery channels.
@Composable
fun AlertsScreen(nav: Nav) {
    val container = appContainer()
    // `viewModel` returns the existing instance for the current ViewModelStoreOwner, so the
    // factory runs only when no AlertsViewModel exists yet, not on every recomposition.
    val vm: AlertsViewModel = viewModel(factory = viewModelFactory {
        // The contacts are read through a lambda, so each call gets whatever `sessionContacts(container)`
        // returns at that moment rather than a value fixed when the view model was built.
        initializer { AlertsViewModel(container.routerConnections, container.authApi, container.settingsStore, { sessionContacts(container) }) }
    })
    // Polling is handed to PollWhileVisible together with the view model; this screen never calls
    // `poll` directly.
    PollWhileVisible(vm) { vm.poll() }
    // `collectAsStateWithLifecycle` stops collecting while the lifecycle is below STARTED. Reading
    // through `by` makes each new state recompose the content below.
    val state by vm.state.collectAsStateWithLifecycle()
    // AlertsContent depends only on the state and these callbacks, so it can be driven by any
    // AlertsUiState without a view model.
    AlertsContent(state, AlertsActions(
        onBack = nav::back,
        onRouters = { nav.go(Routes.Routers) },
        onTab = vm::selectTab,
        onRetry = vm::retry,
        onToggle = vm::toggle,
        onInstall = vm::requestInstall,
        onConfirmInstall = vm::confirmInstall,
        onCancelInstall = vm::cancelInstall,
        onStop = vm::requestStop,
        onConfirmStop = vm::confirmStop,
        onCancelStop = vm::cancelStop,
        onTest = vm::sendTest,
        onSms = vm::setSms,
        onEmail = vm::setEmail,
        onDismiss = vm::dismiss,
    ))
}

@Composable
fun AlertsContent(state: AlertsUiState, actions: AlertsActions) {
    MtPage(
        {
            Column {
                // With no router name the subtitle argument is null rather than an empty string.
                BackHeader("Alerts", onBack = actions.onBack, subtitle = state.routerName?.let { "SMS and email when $it has a problem" })
                // The labels must stay in the same order as AlertsTab. `selected` is the enum
                // ordinal, and a tapped index is mapped back through `AlertsTab.entries[it]`, so
                // reordering one without the other switches to the wrong tab. The first label
                // carries the event count, for example "Events · 3".
                AccentTabs(
                    tabs = listOf("Events · ${state.events.size}", "Watch", "Channels"),
                    selected = state.tab.ordinal,
                    onSelect = { actions.onTab(AlertsTab.entries[it]) },
                    modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 12.dp),
                )
            }
        },
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 20.dp),
        spacing = 10.dp,
    ) {
        // Both banners dismiss through the same callback, and both can be shown at once when error
        // and notice are both set.
        state.error?.let { ActionErrorBanner(it, actions.onDismiss) }
        state.notice?.let { Note(it, MtColors.accentLight, MtColors.accentTint, MtColors.accentBorder, onClick = actions.onDismiss) }

        // Only the body of the selected tab is composed; the other two are not built at all.
        when (state.tab) {
            AlertsTab.Events -> EventsTab(state, actions)
            AlertsTab.Watch -> WatchTab(state, actions)
            AlertsTab.Channels -> ChannelsTab(state, actions)
        }
    }

    // The dialog stays up while `script` is non-null. Cancelling or tapping outside both
    // call `onCancelInstall`.
    state.script?.let { script ->
        AlertDialog(
            onDismissRequest = actions.onCancelInstall,
            containerColor = MtColors.surface,
            titleContentColor = MtColors.text,
            textContentColor = MtColors.textSecondary,
            title = { Text("Install the monitor on ${state.routerName ?: "the router"}?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "This adds a script and a scheduler named mtm-alerts. They only read interface status " +
                            "and call our server; nothing else on the router changes.",
                        style = MtType.small.copy(color = MtColors.textSecondary),
                    )
                    // The script is shown in monospace, capped at 260dp and made scrollable, so a
                    // long script cannot push the buttons out of the dialog. `clip` comes before
                    // `background` so the fill is rounded, and `verticalScroll` comes before
                    // `padding` so the padding scrolls with the text.
                    Text(
                        script,
                        style = MtType.monoSmall.copy(fontSize = 10.sp, lineHeight = 14.sp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 260.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(MtColors.bgDeep)
                            .verticalScroll(rememberScrollState())
                            .padding(10.dp),
                    )
                }
            },
            confirmButton = { TextButton(onClick = actions.onConfirmInstall) { Text("Install") } },
            dismissButton = { TextButton(onClick = actions.onCancelInstall) { Text("Cancel") } },
        )
    }

    // This is checked separately from `script`, so if the state ever had both set, both dialogs
    // would be composed together.
    if (state.stopRequested) {
        AlertDialog(
            onDismissRequest = actions.onCancelStop,
            containerColor = MtColors.surface,
            titleContentColor = MtColors.text,
            textContentColor = MtColors.textSecondary,
            title = { Text("Stop alerts for ${state.routerName ?: "this router"}?") },
            text = { Text("The monitor is removed from the router and no more alerts are sent.") },
            confirmButton = { TextButton(onClick = actions.onConfirmStop) { Text("Stop") } },
            dismissButton = { TextButton(onClick = actions.onCancelStop) { Text("Cancel") } },
        )
    }
}

/**
 * A segmented tab row in which every tab gets an equal share of the width through `weight(1f)`. A
 * `selected` value outside the list's index range highlights no tab.
 */
@Composable
private fun AccentTabs(
    tabs: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MtColors.surface)
            .border(1.dp, MtColors.border, shape)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEachIndexed { index, label ->
            val isSelected = index == selected
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (isSelected) MtColors.accent else Color.Transparent)
                    .clickable { onSelect(index) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (isSelected) MtColors.onAccent else MtColors.textMuted,
                    fontSize = 14.sp,
                    fontFamily = MtFonts.body,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Draws the status banner first, then any loading error for the events, then either the empty
 * message or one card per event. The error and the empty message can appear together, because they
 * are checked independently.
 */
@Composable
private fun EventsTab(state: AlertsUiState, actions: AlertsActions) {
    // Tapping the banner, which is only possible while alerts are not set up, switches to the
    // Watch tab.
    StatusBanner(state) { actions.onTab(AlertsTab.Watch) }

    state.eventsError?.let { error -> Text(error, style = MtType.small.copy(color = MtColors.danger)) }

    if (state.events.isEmpty()) {
        Text(
            "No alerts yet. When a watched interface or tunnel goes down you'll see it here, and get an SMS and email.",
            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
            style = MtType.bodyMuted.copy(fontSize = 13.sp),
        )
    }
    // Cards appear in the order the `events` list holds them; nothing is sorted here.
    state.events.forEach { event -> EventCard(event) }
}

// Banner on top of the events; opens the Watch tab while alerts are not set up.
@Composable
private fun StatusBanner(state: AlertsUiState, onSetUp: () -> Unit) {
    val hook = state.hook
    // The four values come out in the order colour, background, border, text.
    val (color, background, border, text) = when {
        // NoRouter is checked first, so it wins even if a hook is still present in the state.
        state.phase == ScreenPhase.NoRouter -> Quad(
            MtColors.textMuted, MtColors.surface, MtColors.border, "Select a router to set up alerts",
        )
        // `alertsOn` only counts together with a hook. Inside this branch `hook` is non-null.
        hook != null && state.alertsOn -> if (hook.offline) {
            Quad(
                MtColors.danger, MtColors.dangerTint, MtColors.dangerBorder,
                "${hook.routerName} stopped reporting",
            )
        } else {
            // With no `lastSeenAt` yet, the banner says the monitor is waiting for its first
            // report instead of showing a time.
            val lastReport = hook.lastSeenAt?.let { " · last report ${clock(it)}" } ?: " · waiting for the first report"
            Quad(
                MtColors.accentLight, MtColors.accentTint, MtColors.accentBorder,
                "Watching ${hook.routerName}$lastReport",
            )
        }
        else -> Quad(
            MtColors.gold, Color(0xFF1E1A12), Color(0xFF4A3B1F),
            "Alerts are not set up for ${state.routerName ?: "this router"}",
        )
    }

    // The banner offers set-up exactly when it reads "not set up" (the last branch above).
    val canSetUp = (hook == null || !state.alertsOn) && state.phase != ScreenPhase.NoRouter
    val shape = RoundedCornerShape(14.dp)
    // With `canSetUp` false, `clickable(enabled = false)` ignores taps and shows no ripple, so the
    // watching and offline states are not clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background)
            .border(1.dp, border, shape)
            .clickable(enabled = canSetUp, onClick = onSetUp)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Dot(color)
        Text(text, color = color, fontSize = 13.sp, fontFamily = MtFonts.body, modifier = Modifier.weight(1f))
        if (canSetUp) {
            Text("Set up", color = MtColors.link, fontSize = 13.sp, fontFamily = MtFonts.body, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun EventCard(event: AlertEvent) {
    MtCard(Modifier.fillMaxWidth(), PaddingValues(14.dp), spacing = 0.dp) {
        // `IntrinsicSize.Min` gives the row a definite height taken from its tallest child. This
        // lets the 4dp stripe's `fillMaxHeight` match the text column; without it the stripe would
        // have no bounded height to fill.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(2.dp))
                    .background(eventColor(event)),
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(eventTitle(event), style = MtType.cardTitle, modifier = Modifier.weight(1f))
                    // `maxLines = 1` keeps the time on one line, while the weighted title beside
                    // it wraps instead.
                    Text(clock(event.receivedAt), color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.body, maxLines = 1)
                }
                // Any other kind, such as "router", adds no suffix after the router name.
                val kind = when (event.kind) {
                    "tunnel" -> " · tunnel"
                    "interface" -> " · interface"
                    else -> ""
                }
                Text("${event.routerName}$kind", color = MtColors.textSecondary, fontSize = 12.sp, fontFamily = MtFonts.body)
                // An empty channel list reads as not sent. Otherwise the names are joined with "
                // and ", and any value other than "sms" is shown as email: ["sms", "email"] gives
                // "Sent by SMS and email".
                val sent = if (event.channels.isEmpty()) "Not sent (repeated, unstable link or hourly limit)"
                else "Sent by " + event.channels.joinToString(" and ") { if (it == "sms") "SMS" else "email" }
                Text(sent, color = MtColors.textMuted, fontSize = 12.sp, fontFamily = MtFonts.body)
            }
        }
    }
}

/**
 * A "down" router event is danger-coloured and any other "down" event is orange. Any "up" event is
 * ok-coloured, and every other state, such as "test", is blue.
 */
private fun eventColor(e: AlertEvent): Color = when {
    e.state == "down" -> if (e.kind == "router") MtColors.danger else MtColors.orange
    e.state == "up" -> MtColors.ok
    else -> MtColors.blue
}

/**
 * The branch order matters. "test" is checked first, so a router test still reads "Test alert". A
 * router event in any state other than "down" counts as reporting again. For the other kinds,
 * "down" uses the target name, and any remaining state reads as back up.
 */
private fun eventTitle(e: AlertEvent): String = when {
    e.state == "test" -> "Test alert"
    e.kind == "router" && e.state == "down" -> "Router stopped reporting"
    e.kind == "router" -> "Router reporting again"
    e.state == "down" -> "${e.target} went down"
    else -> "${e.target} is back up"
}

/**
 * `Locale.US` keeps the month abbreviations in English whatever the device locale is. The pattern
 * gives the day without a leading zero, the short month name and 24-hour time.
 */
private val dayTime = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.US)

/** An ISO offset timestamp shown in the device's zone as day and time; unparsable input is returned as is. */
fun clock(iso: String): String = try {
    // `atZoneSameInstant` converts the instant rather than relabelling the offset. For example,
    // 12:00 at offset +00:00 is shown as 15:30 on a device in a +03:30 zone.
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(dayTime)
} catch (_: DateTimeParseException) {
    iso
}

@Composable
private fun WatchTab(state: AlertsUiState, actions: AlertsActions) {
    // Each phase other than Ready shows a single card and returns early, so the intro text, the
    // list and the buttons are composed only in Ready.
    when (state.phase) {
        ScreenPhase.NoRouter -> {
            NoRouterCard(actions.onRouters)
            return
        }
        ScreenPhase.Loading -> {
            LoadingCard("Reading interfaces…")
            return
        }
        is ScreenPhase.Error -> {
            // The error card gets both retry and the router list, so the user can either try again
            // or pick another router.
            RosErrorCard(state.phase.error, actions.onRetry, actions.onRouters)
            return
        }
        ScreenPhase.Ready -> Unit
    }

    Text(
        "Choose what to watch. The router checks every 30 seconds and reports a link that stays down " +
            "for about a minute; you also get an alert if the whole router stops reporting for 12 minutes.",
        style = MtType.small,
    )

    // Unsupported rows refuse toggling on both paths. The row's `clickable` is disabled, and the
    // switch callback checks `supported` again, because a tap on the switch does not go through
    // the row's click handler.
    MtListCard(state.rows) { row ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clickable(enabled = row.supported) { actions.onToggle(row.name) }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot shows whether the interface is running, which is independent of whether it
            // is selected for watching.
            Dot(if (row.running) MtColors.ok else MtColors.danger)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(row.name, style = MtType.mono.copy(fontSize = 13.sp))
                if (!row.supported) {
                    Text("Name has characters alerts can't use", style = MtType.small)
                }
            }
            if (row.kind == WatchKind.Tunnel) Badge("tunnel", MtColors.purple)
            MtSwitch(row.selected) { if (row.supported) actions.onToggle(row.name) }
        }
    }

    // The button stays disabled until at least one target is selected. Its label depends on
    // whether a monitor is already active, and `busy` shows the loading state.
    MtButton(
        text = if (state.active) "Update the monitor on the router" else "Turn on alerts",
        onClick = actions.onInstall,
        enabled = state.selectedTargets.isNotEmpty(),
        loading = state.busy,
        modifier = Modifier.fillMaxWidth(),
    )

    // Test and stop are offered only while the monitor is active, and both are disabled while
    // another request is busy.
    if (state.active) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MtButton(
                text = "Send test",
                kind = ButtonKind.Secondary,
                enabled = !state.busy,
                onClick = actions.onTest,
                height = 46.dp,
                modifier = Modifier.weight(1f),
            )
            MtButton(
                text = "Stop alerts",
                kind = ButtonKind.Secondary,
                enabled = !state.busy,
                onClick = actions.onStop,
                height = 46.dp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun ChannelsTab(state: AlertsUiState, actions: AlertsActions) {
    val hook = state.hook

    // Without a hook only a hint is added, and the channel list is still drawn below it. The
    // switches then show their default values and ignore taps (see the switch callback below).
    if (hook == null) {
        Text(
            "Turn on alerts for this router first (Watch tab); then choose how you get them.",
            style = MtType.bodyMuted,
        )
    }

    MtListCard(listOf("sms", "email")) { channel ->
        val isSms = channel == "sms"
        // When no phone or email is known, placeholder text is shown in place of the address.
        val address = if (isSms) state.phone ?: "Your phone number" else state.email ?: "Add an email to your profile"
        // Email stays off while the profile has no address.
        val enabled = if (isSms) {
            // With no hook, SMS shows as on by default.
            hook?.notifySms ?: true
        } else {
            (hook?.notifyEmail ?: true) && state.email != null
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(if (isSms) "SMS" else "Email", color = MtColors.text, fontSize = 14.sp, fontFamily = MtFonts.body)
                Text(address, color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.body)
            }
            // The switch passes its new value as `on`. SMS and email each go to their own
            // callback, and taps do nothing while there is no hook.
            MtSwitch(enabled) { on -> if (hook != null) if (isSms) actions.onSms(on) else actions.onEmail(on) }
        }
    }

    // Passing a null `onClick` makes this note static; it is not dismissable like the notice
    // banner.
    Note(
        "Messages are in Persian and come from the MikroTik Manager SMS line and noreply@alerts.example. " +
            "A link that keeps flapping is reported three times, then stays quiet until it settles.",
        MtColors.gold,
        Color(0xFF1E1A12),
        Color(0xFF4A3B1F),
        null,
    )
}

// Tinted note box; tappable only when onClick is given.
@Composable
private fun Note(text: String, color: Color, background: Color, border: Color, onClick: (() -> Unit)?) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background)
            .border(1.dp, border, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(text, color = color, fontSize = 12.sp, fontFamily = MtFonts.body, lineHeight = 17.4.sp)
    }
}
