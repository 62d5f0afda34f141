/*
 * Renders the assistant chat for the selected router: AssistantScreen builds the view model, wires
 * its state and callbacks into AssistantContent, and AssistantContent only draws what it is given.
 * The page body shows a card for the current phase (no router, loading, error, or the security
 * report), then the chat messages in order, a typing indicator while a reply is pending, and any
 * action error. The footer holds horizontally scrolling suggestion chips and the text input bar.
 * All user input goes back out through AssistantActions, so the `sending` flag in the state is
 * what blocks new sends from both the chips and the send button.
 */
package com.obvotec.mikrotikmanager.ui.screens.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.data.audit.AuditReport
import com.obvotec.mikrotikmanager.data.audit.Finding
import com.obvotec.mikrotikmanager.data.audit.Severity
import com.obvotec.mikrotikmanager.ui.components.Badge
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtIcons
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.Pill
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

/**
 * The AI assistant: a chat about the selected router, shown next to the router's
 * security check report. See [AssistantViewModel] for the state it renders.
 */
@Composable
fun AssistantScreen(nav: Nav) {
    val container = appContainer()
    // The factory lambda runs only when no AssistantViewModel exists yet for this owner, so the
    // container values it captures are used once and the same instance survives recomposition.
    val vm: AssistantViewModel = viewModel {
        AssistantViewModel(container.routerConnections, container.routerRepository, sendAssistantChat(container))
    }
    // Hands vm.poll to PollWhileVisible with the view model as its key; when and how often poll
    // runs is decided by that helper.
    PollWhileVisible(vm) { vm.poll() }
    // The state flow is collected only while the lifecycle is at least STARTED, and every new
    // value recomposes the content below.
    val s by vm.state.collectAsStateWithLifecycle()

    // onSend calls send with no argument and onSuggestion passes the chip's text, so a typed draft
    // and a tapped suggestion both reach the view model through the same send method.
    AssistantContent(
        state = s,
        actions = AssistantActions(
            onBack = nav::back,
            onRouters = { nav.go(Routes.Routers) },
            onRetry = vm::retry,
            onDraftChange = vm::onDraftChange,
            onSend = { vm.send() },
            onSuggestion = { vm.send(it) },
            onDismissError = vm::dismissError,
        ),
    )
}

/** Pure renderer for the assistant screen — never touches RouterOS. */
@Composable
fun AssistantContent(
    state: AssistantUiState,
    actions: AssistantActions,
) {
    MtPage(
        header = {
            val subtitle = state.routerName?.let { "Talking to $it · nothing runs without your approval" }
                ?: "Nothing runs without your approval"
            BackHeader(
                title = "Assistant",
                onBack = actions.onBack,
                subtitle = subtitle,
                trailing = {
                    Pill("Routers") { actions.onRouters() }
                },
            )
        },
        footer = {
            Column(Modifier.fillMaxWidth()) {
                // Suggestion chips are hidden when there is no router, but the input bar below is
                // still drawn in every phase.
                if (state.phase != ScreenPhase.NoRouter) {
                    Row(
                        Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The chip label and the text sent can differ: for EXPLAIN_PROMPT the chip
                        // reads "Explain the report" while the full prompt string is what reaches
                        // onSuggestion; every other suggestion is shown and sent as is.
                        AssistantViewModel.SUGGESTIONS.forEach { suggestion ->
                            val label = if (suggestion == AssistantViewModel.EXPLAIN_PROMPT) {
                                "Explain the report"
                            } else {
                                suggestion
                            }
                            // The chip stays tappable while a reply is pending, so the sending
                            // check here is what stops a second request.
                            Pill(label, height = 36.dp) {
                                // Ignore taps while a reply is still pending.
                                if (!state.sending) actions.onSuggestion(suggestion)
                            }
                        }
                    }
                }
                InputBar(
                    draft = state.draft,
                    onDraftChange = actions.onDraftChange,
                    onSend = actions.onSend,
                    canSend = !state.sending,
                )
            }
        },
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
        spacing = 12.dp,
    ) {
        // In the Ready phase a null report draws no card, leaving only the chat below.
        when (val phase = state.phase) {
            ScreenPhase.NoRouter -> NoRouterCard(actions.onRouters)
            ScreenPhase.Loading -> LoadingCard("Checking the router's security settings…")
            is ScreenPhase.Error -> RosErrorCard(phase.error, actions.onRetry, actions.onRouters)
            ScreenPhase.Ready -> state.report?.let { ReportCard(it) }
        }
        // Messages are drawn in list order under the phase card; fromUser alone picks the bubble
        // style and whether it aligns to the end or the start.
        state.messages.forEach { message ->
            if (message.fromUser) {
                UserBubble(message.text, Modifier.align(Alignment.End))
            } else {
                AssistantBubble(message.text, Modifier.align(Alignment.Start))
            }
        }
        // Placed after the last message so the indicator reads as the next assistant reply.
        if (state.sending) TypingBubble(Modifier.align(Alignment.Start))
        // Drawn last in the page body; dismissing it goes back through the actions to the view
        // model.
        state.error?.let { ActionErrorBanner(it, actions.onDismissError) }
    }
}

/**
 * A when expression over the enum must be exhaustive, so adding a Severity entry will not compile
 * until it gets a color here.
 */
private fun color(severity: Severity): Color = when (severity) {
    Severity.Critical -> MtColors.danger
    Severity.High -> MtColors.orange
    Severity.Medium -> MtColors.warn
    Severity.Low -> MtColors.blue
}

@Composable
private fun ReportCard(report: AuditReport) {
    // Only the first finding's severity is read: the card turns red only when that first entry is
    // Critical, and an empty list gives null and the normal surface.
    val worst = report.findings.firstOrNull()?.severity
    val danger = worst == Severity.Critical
    MtCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(16.dp),
        background = if (danger) MtColors.dangerTint else MtColors.surface,
        borderColor = if (danger) MtColors.dangerBorder else MtColors.border,
        spacing = 10.dp,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                MtIcons.sparkle, null,
                Modifier.size(16.dp),
                tint = MtColors.accent,
            )
            Text(
                "Security check · ${report.routerName}",
                style = MtType.cardTitle,
            )
        }
        // Board and version are each optional; with both null the list is empty and the line is
        // skipped, and with one present it shows alone without a separator.
        val meta = listOfNotNull(report.board, report.version?.let { "RouterOS $it" })
        if (meta.isNotEmpty()) Text(meta.joinToString(" · "), style = MtType.small)
        // An empty findings list shows a plain message in place of the badge row and finding rows.
        if (report.findings.isEmpty()) {
            Text("No problems found in the settings this check covers.", style = MtType.body)
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Badges follow the enum's declaration order, and severities with a zero count get
                // no badge, so three Critical and one Low findings show only "3 Critical" and "1
                // Low".
                Severity.entries.forEach { severity ->
                    val count = report.count(severity)
                    if (count > 0) Badge("$count ${severity.name}", color(severity))
                }
            }
            report.findings.forEach { finding -> FindingRow(finding) }
        }
    }
}

/**
 * The expanded flag is saved under finding.id, so it survives configuration changes and starts
 * over when a different finding takes this slot.
 */
@Composable
private fun FindingRow(finding: Finding) {
    // Critical findings start expanded.
    var open by rememberSaveable(finding.id) { mutableStateOf(finding.severity == Severity.Critical) }
    val shape = RoundedCornerShape(10.dp)
    // The whole row is the click target for toggling; clipping before background and border keeps
    // both inside the rounded shape.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MtColors.bgDeep)
            .border(1.dp, MtColors.divider, shape)
            .clickable { open = !open }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Badge(finding.severity.name, color(finding.severity))
            // Weight gives the title the width left after the badge, so a long title wraps instead
            // of pushing the badge off the row.
            Text(finding.title, modifier = Modifier.weight(1f), style = MtType.cardTitle)
        }
        // Collapsed rows show only the badge and title; the detail and fix appear once expanded.
        if (open) {
            Text(finding.detail, style = MtType.bodyMuted)
            // A null fix draws nothing; a present one is shown in a monospace box apart from the
            // detail text.
            finding.fix?.let { fix ->
                Text(
                    fix,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MtColors.bg)
                        .padding(10.dp),
                    style = TextStyle(
                        color = MtColors.textSecondary,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                        fontFamily = MtFonts.mono,
                    ),
                )
            }
        }
    }
}

@Composable
private fun UserBubble(text: String, modifier: Modifier = Modifier) {
    // The smaller bottom-end corner puts the bubble's tail on the right, where user messages are
    // aligned.
    Text(
        text,
        modifier = modifier
            .widthIn(max = 300.dp)
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 4.dp))
            .background(MtColors.accent)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        color = MtColors.onAccent,
        fontSize = 14.sp,
        lineHeight = 20.3.sp,
        fontFamily = MtFonts.body,
    )
}

@Composable
private fun AssistantBubble(text: String, modifier: Modifier = Modifier) {
    // This mirrors the user bubble, with the small corner at bottom-start on the assistant's side.
    val shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = 4.dp, bottomEnd = 16.dp)
    Column(
        modifier
            .widthIn(max = 340.dp)
            .clip(shape)
            .background(MtColors.surface)
            .border(1.dp, MtColors.border, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Split on fenced blocks (odd indices once split) so a code snippet can be
        // rendered as monospace code separately from the prose around it.
        text.split("```").forEachIndexed { index, part ->
            if (part.isBlank()) return@forEachIndexed
            // Blank parts are skipped without changing the index, so the odd-even check still
            // matches the fences; for example "a```txt\nb```c" splits into "a", "txt\nb", "c", and
            // only "txt\nb" is drawn as code; a lone fence with no closing one makes everything
            // after it code.
            if (index % 2 == 1) {
                // Drops the first line, which holds any language tag after the fence, and falls
                // back to the whole part when it has no newline: "txt\nb\n" becomes "b", while "b"
                // stays "b".
                val block = part.substringAfter('\n', part).trimEnd()
                Text(
                    block,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(MtColors.bgDeep)
                        .border(1.dp, MtColors.divider, RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    style = TextStyle(
                        color = MtColors.textSecondary,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                        fontFamily = MtFonts.mono,
                    ),
                )
            } else {
                // Prose is trimmed so the newlines around a fence do not leave blank gaps between
                // the stacked texts.
                Text(
                    part.trim(),
                    color = MtColors.text,
                    fontSize = 14.sp,
                    lineHeight = 20.3.sp,
                    fontFamily = MtFonts.body,
                )
            }
        }
    }
}

@Composable
private fun TypingBubble(modifier: Modifier = Modifier) {
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MtColors.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The transparent track leaves only the moving arc visible against the bubble.
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            strokeWidth = 2.dp,
            color = MtColors.accent,
            trackColor = Color.Transparent,
        )
        Text("Thinking…", style = MtType.small)
    }
}

@Composable
private fun InputBar(
    draft: String,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    canSend: Boolean,
) {
    // Background comes before the inset paddings, so the nav color fills the area behind the
    // system navigation bar and the keyboard while the bar's contents sit above them.
    Column(
        Modifier
            .fillMaxWidth()
            .background(MtColors.nav)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // A one-pixel-high line separating the input bar from the scrolling page.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MtColors.border),
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            val fieldShape = RoundedCornerShape(14.dp)
            val style = TextStyle(
                color = MtColors.text,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontFamily = MtFonts.body,
            )
            // The field is controlled: it shows only the draft it is given, and every edit goes
            // out through onDraftChange, so typing has no effect unless the new draft comes back
            // in the state.
            BasicTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier.weight(1f),
                textStyle = style,
                maxLines = 5,
                cursorBrush = SolidColor(MtColors.accent),
                decorationBox = { inner ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp, max = 120.dp)
                            .clip(fieldShape)
                            .background(MtColors.surface)
                            .border(1.dp, MtColors.border, fieldShape)
                            .padding(horizontal = 14.dp, vertical = 14.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder sits under the real text in the same box and shows only
                        // while the draft is empty.
                        if (draft.isEmpty()) {
                            Text("Ask about this router…", style = style.copy(color = MtColors.textMuted))
                        }
                        inner()
                    }
                },
            )
            val sendShape = RoundedCornerShape(14.dp)
            // While sending is true the button is dimmed and its click is disabled, matching the
            // chip check above; this button does not look at the draft's contents.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(sendShape)
                    .background(if (canSend) MtColors.accent else MtColors.surfaceRaised)
                    .clickable(enabled = canSend, onClick = onSend),
                contentAlignment = Alignment.Center,
            ) {
                // "Send" is the icon's content description, which accessibility services read out.
                Icon(
                    MtIcons.arrow, "Send",
                    Modifier.size(20.dp),
                    tint = if (canSend) MtColors.onAccent else MtColors.textMuted,
                )
            }
        }
    }
}
