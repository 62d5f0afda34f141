/*
 * Renders a router tools screen with a command terminal, a backup list and a reboot control.
 * ToolsScreen gets or creates a ToolsViewModel from the app container's router connections and
 * polls it while the screen is visible. It collects the view model's state and passes it to the
 * stateless ToolsContent, together with a ToolsActions bundle of view model and navigation
 * callbacks. ToolsContent decides everything from ToolsUiState: the screen phase, the backups
 * phase, the reboot flags, and which confirmation dialog to show. Every button and dialog calls
 * back into the view model, which changes the state that drives the next composition.
 */
package com.obvotec.mikrotikmanager.ui.screens.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.ui.components.BottomNav
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtIcons
import com.obvotec.mikrotikmanager.ui.components.MtListCard
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.RouterHeader
import com.obvotec.mikrotikmanager.ui.components.MainTab
import com.obvotec.mikrotikmanager.ui.components.SpaceBetweenRow
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.screens.common.ActionErrorBanner
import com.obvotec.mikrotikmanager.ui.screens.common.LoadingCard
import com.obvotec.mikrotikmanager.ui.screens.common.NoRouterCard
import com.obvotec.mikrotikmanager.ui.screens.common.PollWhileVisible
import com.obvotec.mikrotikmanager.ui.screens.common.RosErrorCard
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType

private val RebootBg = Color(0xFF1E1415)

/**
 * Monospace style for terminal output; the 19.2sp line height is 1.6 times the 12sp font size.
 */
private val TerminalText = TextStyle(
    color = MtColors.textSecondary,
    fontSize = 12.sp,
    fontFamily = MtFonts.mono,
    lineHeight = 19.2.sp,
)

@Composable
fun ToolsScreen(nav: Nav) {
    val container = appContainer()
    // The factory lambda runs only when this owner has no ToolsViewModel yet, so the same instance
    // survives recomposition.
    val model = viewModel<ToolsViewModel> { 
        ToolsViewModel(
            container.routerConnections, 
        ) 
    }
    // The poll callback is handed to PollWhileVisible with the model as its key.
    PollWhileVisible(model) { model.poll() }
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // screen through the delegate.
    val s by model.state.collectAsStateWithLifecycle()
    // ToolsActions is filled by position, so this order must match its constructor. Several
    // entries are () -> Unit, so a swap would still compile but wire the wrong callback. The first
    // entry sends the router header tap to the Routers tab.
    ToolsContent(s, ToolsActions(
        { nav.tab(MainTab.Routers) }, 
        nav::tab, 
         model::onCommandChange, 
         model::runCommand,
         model::confirmDangerous, 
         model::cancelDangerous,
         model::retry, 
         model::createBackup,
         model::requestReboot, 
         model::confirmReboot, 
         model::cancelReboot,
         model::dismissError, 
        )
    )
}

@Composable
fun ToolsContent(state: ToolsUiState, actions: ToolsActions) {
    // The header shows the router as online only when a router name exists and the state reports
    // it online.
    MtPage(
        header = { RouterHeader("Tools", state.routerName ?: "No router", state.routerName != null && state.online, actions.onRouterClick) },
        footer = { BottomNav(MainTab.Tools, actions.onTab) },
        contentPadding = PaddingValues(20.dp, 0.dp, 20.dp, 16.dp)) {
            // Returning from the MtPage lambda skips the terminal, backups and reboot sections.
            // The dialogs below sit outside MtPage, so they are still evaluated.
            if (state.phase == ScreenPhase.NoRouter) { NoRouterCard(actions.onRouterClick); return@MtPage }
            state.actionError?.let { ActionErrorBanner(it, actions.onDismissError) }
            Text("Terminal", style=MtType.section)
            TerminalCard(state.lines, state.command, actions.onCommandChange, actions.onRun)
            SpaceBetweenRow(Modifier.padding(top=4.dp), content = backupsRowContent(state, actions))

            // The else branch covers every phase other than Loading and Error, including the
            // loaded case, and then picks the empty card or the list.
            when (val backupsPhase = state.backupsPhase) {
                is ScreenPhase.Loading -> LoadingCard("Loading backups…")
                is ScreenPhase.Error -> RosErrorCard(backupsPhase.error, actions.onRetry, actions.onRouterClick)
                else -> {
                    if (state.backups.isEmpty()) {
                        MtCard(Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
                            Text("No backups yet.", style= MtType.body, color = MtColors.textSecondary)
                        }
                    } else {
                        MtListCard(state.backups) { b -> BackupRow(b) }
                    }
                }
            }

            // Tapping is disabled while a reboot is in progress and after it has been sent, so the
            // request cannot be repeated from this button in either state.
            Box(
                Modifier.padding(top = 8.dp)
                    .fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp))
                    .background(RebootBg).border(1.dp, MtColors.dangerBorder, RoundedCornerShape(12.dp))
                    .clickable(enabled = !state.rebooting && !state.rebooted) { actions.onReboot() },
                contentAlignment = Alignment.Center) {
                Text(if (state.rebooting) "Rebooting…" else "Reboot router", color = MtColors.danger, style= MtType.button)
            }
            // Shown after the reboot was sent, replacing nothing; the button above stays visible
            // but disabled.
            if (state.rebooted) {
                MtCard(Modifier.fillMaxWidth(), 
                    background = MtColors.dangerTint, 
                    borderColor = MtColors.dangerBorder) {
                    Text("Reboot command sent. The router will be unreachable for about a minute.",
                        style= MtType.body, color = MtColors.textSecondary)
                }
            }
    }
    // The dialogs are placed after MtPage so they overlay the page in any phase. Both can be
    // visible at once if confirmReboot is true and confirmCommand is non-null.
    if (state.confirmReboot) ConfirmDialog("Reboot ${state.routerName ?: "router"}?",
        "The router will be unreachable for about a minute.", "Reboot", actions.onConfirmReboot, actions.onCancelReboot)
    state.confirmCommand?.let {
        // The pending command text is quoted inside the warning, so the user sees exactly what
        // would run.
        ConfirmDialog("Run this command?", "\"$it\" can reboot the router, remove configuration or change packages. Run it anyway?",
            "Run", actions.onConfirmCommand, actions.onCancelCommand)
    }
}

@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Back presses and outside taps call onDismiss, the same as the Cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm, content = confirmDialogLabel(confirm)) },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = { Text(text) },
        containerColor = MtColors.surface, titleContentColor = MtColors.text, textContentColor = MtColors.textSecondary,
    )
}

@Composable
private fun TerminalCard(lines: List<String>, command: String, onCommandChange: (String) -> Unit, onRun: () -> Unit) {
    val scroll = rememberScrollState()
    // Captures the list from the first composition only; later compositions keep this same
    // reference.
    val initial = remember { lines }
    // Only scroll to the bottom once the output has changed since the first composition
    LaunchedEffect(lines) { if (lines !== initial) scroll.animateScrollTo(scroll.maxValue) }
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MtColors.bgDeep)
            .border(1.dp, MtColors.border, RoundedCornerShape(16.dp))) {
        // The fixed 190dp height makes long output scroll inside the card instead of growing the
        // page. With softWrap off, long lines are clipped horizontally because there is no
        // horizontal scroll.
        Box(modifier = Modifier.fillMaxWidth().height(190.dp).verticalScroll(scroll).padding(horizontal = 14.dp, vertical = 12.dp)) {
            Text(lines.joinToString("\n"), softWrap = false, maxLines = Int.MAX_VALUE, style = TerminalText)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(MtColors.divider))
        Row(modifier = Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CommandField(command, onCommandChange, onRun, Modifier.weight(1f))
            // The run button has no enabled check, so it calls onRun even when the command is
            // empty; the handling is left to the callback.
            Box(modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(MtColors.accent).clickable { onRun() }, contentAlignment = Alignment.Center) {
                Icon(
                    MtIcons.arrow, "Run command", Modifier.size(18.dp), MtColors.onAccent)
            }
        }
    }
}

@Composable
private fun CommandField(value: String, onValueChange: (String) -> Unit, onRun: () -> Unit, modifier: Modifier = Modifier) {
    // Rebuilt on every composition, and also used, with a muted colour, for the placeholder.
    val textStyle = TextStyle(
        color = MtColors.text,
        fontSize = 13.sp,
        fontFamily = MtFonts.mono
    )
    // The Uri keyboard suits path-like commands. The Send IME action calls the same onRun as the
    // button.
    BasicTextField(
        value = value, 
        onValueChange = onValueChange, modifier = modifier, singleLine = true,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Uri, 
            imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { onRun() }), 
        cursorBrush = SolidColor(MtColors.accent),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(10.dp))
                    .background(MtColors.surface)
                    .border(1.dp, MtColors.border, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) { if (value.isEmpty()) Text("/interface/print", style = textStyle.copy(color = MtColors.textMuted.copy(alpha = .7f))); inner() }
        }
    )
}

/**
 * When disabled, the accent fill drops to half alpha and clicks are ignored.
 */
@Composable
internal fun SmallAccentButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier.height(36.dp).clip(RoundedCornerShape(10.dp))
            .background(if (enabled) MtColors.accent else MtColors.accent.copy(alpha=.5f))
            .clickable(enabled) { onClick() }.padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = MtColors.onAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body) }
}

@Composable
private fun BackupRow(b: BackupUi) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(b.name, color = MtColors.text, fontSize = 13.sp, fontFamily = MtFonts.mono)
            // Second line showing the backup's meta text in a smaller, muted font.
            Text(b.meta, color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.body)
        }
        // clickable(false) keeps the download box inert. Its content description tells
        // accessibility users the download is not available yet.
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                .border(1.dp, MtColors.border, RoundedCornerShape(10.dp)).clickable(false) {},
            contentAlignment = Alignment.Center) {
            Icon(
                MtIcons.download, "Download ${b.name} (not available yet)", Modifier.size(18.dp), MtColors.text)
        }
    }
}
