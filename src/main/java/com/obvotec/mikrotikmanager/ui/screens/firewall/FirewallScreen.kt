/*
 * Renders the firewall screen for the selected router. FirewallScreen builds a FirewallViewModel
 * from the app container's router connections, polls it while the screen is visible, collects its
 * state and hands that state, with the model's handlers, to FirewallContent. FirewallContent
 * chooses what to draw from the screen phase and, once ready, lists either the DHCP leases or the
 * rules in state. Rule checkboxes report enable or disable back to the model, and dynamic leases
 * offer a button that asks the model to make them static, showing a pending label while the
 * request runs. Private helpers draw the tab strip, row cards and coloured tags shared by both
 * lists.
 */
package com.obvotec.mikrotikmanager.ui.screens.firewall

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.data.routeros.DhcpLease
import com.obvotec.mikrotikmanager.data.routeros.FirewallRule
import com.obvotec.mikrotikmanager.ui.components.BottomNav
import com.obvotec.mikrotikmanager.ui.components.MainTab
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.RouterHeader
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

/**
 * Used for both the clip and the border in FwRowCard, so the outline follows the clipped
 * background exactly.
 */
private val RowShape = RoundedCornerShape(14.dp)

@Composable
fun FirewallScreen(nav: Nav) {
    val container = appContainer()
    // The factory runs only when no model exists yet for this owner; later recompositions get the
    // same instance, so the container's connections are read once per model.
    val model: FirewallViewModel = viewModel(factory = viewModelFactory {
        initializer { FirewallViewModel(container.routerConnections) }
    })
    // Polling goes through PollWhileVisible keyed on the model, so refreshes are tied to this
    // screen being visible rather than to recomposition.
    PollWhileVisible(model) { model.poll() }
    // Collection pauses while the lifecycle is below STARTED; each new state value recomposes the
    // content below.
    val ui by model.state.collectAsStateWithLifecycle()
    FirewallContent(
        ui,
        onRouterClick = { nav.tab(MainTab.Routers) },
        onTab = nav::tab,
        onSelectTab = model::selectTab,
        onRetry = model::retry,
        onRuleEnabled = model::setRuleEnabled,
        onLeaseAction = model::makeStatic,
        onDismissError = model::dismissError,
    )
}

/**
 * Holds no state of its own: everything drawn comes from state, and every user action leaves
 * through one of the callbacks.
 */
@Composable
fun FirewallContent(
    state: FirewallUiState,
    onRouterClick: () -> Unit,
    onTab: (MainTab) -> Unit,
    onSelectTab: (FirewallTab) -> Unit,
    onRetry: () -> Unit,
    onRuleEnabled: (FirewallRule, Boolean) -> Unit,
    onLeaseAction: (DhcpLease) -> Unit,
    onDismissError: () -> Unit,
) {
    MtPage(
        header = {
            Column {
                // A null router name shows "No router", and the live marker needs both a selected
                // router and the online flag.
                RouterHeader(
                    title = "Firewall",
                    routerName = state.routerName ?: "No router",
                    live = state.routerName != null && state.online,
                    onClick = onRouterClick,
                )
                // The tab strip is hidden when no router is selected, since there is nothing to
                // switch between.
                if (state.phase != ScreenPhase.NoRouter) {
                    // The selection is the tab's ordinal and a tap maps back through
                    // FirewallTab.entries[index], so these labels must stay in the enum's order;
                    // tapping "NAT" sends index 1, which selects the second entry.
                    AccentSegmented(
                        items = listOf("Filter", "NAT", "DHCP"),
                        selectedIndex = state.tab.ordinal,
                        onSelect = { index -> onSelectTab(FirewallTab.entries[index]) },
                        modifier = Modifier.padding(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 12.dp),
                    )
                }
            }
        },
        footer = { BottomNav(MainTab.Firewall, onTab) },
        contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 16.dp),
        spacing = 10.dp,
    ) {
        // Binding phase to a val lets the Error branch smart-cast and read phase.error.
        when (val phase = state.phase) {
            ScreenPhase.NoRouter -> NoRouterCard(onRouterClick)
            ScreenPhase.Loading -> LoadingCard()
            is ScreenPhase.Error -> RosErrorCard(phase.error, onRetry, onRouterClick)
            ScreenPhase.Ready -> {
                // An action error is shown as a dismissible banner above the list, while a phase
                // Error replaces the whole content.
                state.actionError?.let { ActionErrorBanner(it, onDismissError) }
                // No filtering happens here: the DHCP tab shows state.leases and every other tab
                // shows state.rules exactly as given.
                if (state.tab == FirewallTab.Dhcp) {
                    // With an empty list the card is the only thing drawn, because the forEach
                    // below then emits nothing.
                    if (state.leases.isEmpty()) EmptyCard("No DHCP leases.")
                    // Each lease's pending flag is its id's membership in state.pendingLeases.
                    state.leases.forEach { lease ->
                        LeaseRow(
                            lease = lease,
                            pending = lease.id in state.pendingLeases,
                            onAction = { onLeaseAction(lease) },
                        )
                    }
                } else {
                    if (state.rules.isEmpty()) EmptyCard("No rules in this table.")
                    // The checkbox is the inverse of rule.disabled, and the callback receives the
                    // new checked value, so true means the rule should be enabled.
                    state.rules.forEach { rule ->
                        RuleRow(
                            rule = rule,
                            checked = !rule.disabled,
                            onCheckedChange = { checked -> onRuleEnabled(rule, checked) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyCard(text: String) {
    MtCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
        Text(text, style = MtType.bodyMuted)
    }
}

/**
 * Only these two chain names count as NAT.
 */
private fun isNat(chain: String): Boolean =
    chain == "srcnat" || chain == "dstnat"

/**
 * The NAT check comes first, so a NAT rule is blue whatever its action; a "dstnat" rule with
 * action "accept" is blue, not the ok colour, and unknown actions fall through to textSecondary.
 */
private fun actionColor(r: FirewallRule): androidx.compose.ui.graphics.Color = when {
    isNat(r.chain) -> MtColors.blue
    r.action == "accept" || r.action == "fasttrack-connection" -> MtColors.ok
    r.action == "drop" || r.action == "reject" || r.action == "tarpit" -> MtColors.danger
    else -> MtColors.textSecondary
}

/**
 * Each label gets an equal-width segment through weight(1f); a selectedIndex outside the list
 * highlights no segment.
 */
@Composable
internal fun AccentSegmented(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    // Clipping before the background gives the fill the rounded shape, the border uses the same
    // shape, and the 4dp padding insets the segments from that border.
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MtColors.surface)
            .border(1.dp, MtColors.border, shape)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A tap always reports its index, even when that segment is already selected.
        items.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (selected) MtColors.accent else androidx.compose.ui.graphics.Color.Transparent)
                    .clickable { onSelect(index) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) MtColors.onAccent else MtColors.textMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = MtFonts.body,
                )
            }
        }
    }
}

/**
 * Shared frame for rule and lease rows; the content runs in RowScope so children can use weight to
 * take the free width.
 */
@Composable
private fun FwRowCard(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RowShape)
            .background(MtColors.surface)
            .border(1.dp, MtColors.border, RowShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * The background defaults to surfaceRaised; callers pass Transparent for an outline-free tag such
 * as "dynamic".
 */
@Composable
private fun Tag(text: String, color: androidx.compose.ui.graphics.Color, background: androidx.compose.ui.graphics.Color = MtColors.surfaceRaised) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = MtFonts.body,
    )
}

@Composable
private fun RuleRow(rule: FirewallRule, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    FwRowCard {
        // The fixed 18dp width keeps the text column aligned across rows.
        Text(
            rule.index.toString(),
            modifier = Modifier.width(18.dp),
            color = MtColors.textMuted,
            fontSize = 12.sp,
            fontFamily = MtFonts.mono,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Tag(rule.chain, MtColors.textMuted)
                Tag(rule.action, actionColor(rule))
                // Dynamic rules get an extra muted tag with a transparent background.
                if (rule.dynamic) Tag("dynamic", MtColors.textMuted, androidx.compose.ui.graphics.Color.Transparent)
            }
            // The match line is left out entirely when blank, so no empty gap appears.
            if (rule.match.isNotBlank()) {
                Text(rule.match, color = MtColors.textSecondary, fontSize = 12.sp, fontFamily = MtFonts.mono)
            }
            // isNullOrBlank carries a contract, so inside this branch comment is known to be
            // non-null and can be passed to Text.
            if (!rule.comment.isNullOrBlank()) {
                Text(rule.comment, color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.body)
            }
        }
        // Dynamic rules cannot be toggled: the checkbox is disabled and drawn with the accent and
        // muted colours at 40% alpha.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = !rule.dynamic,
            colors = CheckboxDefaults.colors(
                checkedColor = MtColors.accent,
                uncheckedColor = MtColors.textMuted,
                checkmarkColor = MtColors.onAccent,
                disabledCheckedColor = MtColors.accent.copy(alpha = 0.4f),
                disabledUncheckedColor = MtColors.textMuted.copy(alpha = 0.4f),
            ),
        )
    }
}

@Composable
private fun LeaseRow(lease: DhcpLease, pending: Boolean, onAction: () -> Unit) {
    // A lease counts as static exactly when it is not dynamic.
    val isStatic = !lease.dynamic
    FwRowCard {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A null or blank host name falls back to a dash.
            Text(
                lease.hostName?.takeIf { it.isNotBlank() } ?: "—",
                color = MtColors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = MtFonts.body,
            )
            Text(lease.address, color = MtColors.textSecondary, fontSize = 12.sp, fontFamily = MtFonts.mono)
            // The MAC address and the static or dynamic kind share one line, separated by a middle
            // dot.
            Text(
                "${lease.macAddress} · ${if (isStatic) "static" else "dynamic"}",
                color = MtColors.textMuted,
                fontSize = 11.sp,
                fontFamily = MtFonts.mono,
            )
        }
        // While a lease action is pending the button ignores taps, so repeated presses cannot send
        // a second request for the same lease. A static lease has no action, so its button is
        // muted and ignores taps too.
        Box(
            modifier = Modifier
                .height(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, MtColors.border, RoundedCornerShape(10.dp))
                .clickable(enabled = !pending && !isStatic, onClick = onAction)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Pending is checked first, so "Saving…" wins over both other labels; otherwise a
            // static lease reads "Static" and a dynamic one "Make static".
            Text(
                when {
                    pending -> "Saving…"
                    isStatic -> "Static"
                    else -> "Make static"
                },
                color = if (pending || isStatic) MtColors.textMuted else MtColors.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MtFonts.body,
            )
        }
    }
}
