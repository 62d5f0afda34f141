/*
 * Builds the Users tab on UsersViewModel: the model polls while the screen is visible, and its
 * state flow drives the page. A segmented control in the header switches between hotspot and PPP
 * sessions, and the state's phase picks the body. Disconnecting takes two steps: a row's button
 * hands that row to requestKick, and a confirmation dialog appears whenever the state holds a row
 * in confirmKick. The dialog then confirms or cancels through the model, and a stored errorMessage
 * appears as a dismissible banner.
 */
package com.obvotec.mikrotikmanager.ui.screens.users

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.data.routeros.SessionKind
import com.obvotec.mikrotikmanager.ui.components.BottomNav
import com.obvotec.mikrotikmanager.ui.components.MainTab
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtListCard
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.RouterHeader
import com.obvotec.mikrotikmanager.ui.components.SpaceBetweenRow
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.navigation.Routes
import com.obvotec.mikrotikmanager.ui.screens.common.ActionErrorBanner
import com.obvotec.mikrotikmanager.ui.screens.common.LoadingCard
import com.obvotec.mikrotikmanager.ui.screens.common.NoRouterCard
import com.obvotec.mikrotikmanager.ui.screens.common.PollWhileVisible
import com.obvotec.mikrotikmanager.ui.screens.common.RosErrorCard
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase
import com.obvotec.mikrotikmanager.ui.screens.firewall.AccentSegmented
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtType

/** Users tab: active hotspot or PPP sessions of the selected router, each of which can be disconnected. */
@Composable
fun UsersScreen(nav: Nav) {
    val container = appContainer()
    // The factory runs only when no UsersViewModel exists yet for this owner, so the selected kind
    // and a pending confirmation survive recomposition.
    val model = viewModel<UsersViewModel> { UsersViewModel(container.routerConnections) }
    PollWhileVisible(model) { model.poll() }
    val s by model.state.collectAsStateWithLifecycle()
    val toRouters = { nav.tab(MainTab.Routers) }
    MtPage(
        header = {
            Column {
                // The kind switch below is left out only in NoRouter; during Loading and Error it
                // stays visible, so the kind can still be changed.
                RouterHeader("Users", s.routerName ?: "No router", s.routerName != null && s.online, toRouters)
                // The labels follow SessionKind's declaration order, so an index maps straight back.
                if (s.phase != ScreenPhase.NoRouter) AccentSegmented(
                    items = listOf("Hotspot", "PPP"),
                    selectedIndex = s.kind.ordinal,
                    onSelect = { model.selectKind(SessionKind.entries[it]) },
                    modifier = Modifier.padding(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 12.dp),
                )
            }
        },
        footer = { BottomNav(MainTab.Users, nav::tab) },
        contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 16.dp),
        spacing = 10.dp,
    ) {
        // Binding phase lets the Error branch pass phase.error and the model's retry to the card.
        when (val phase = s.phase) {
            ScreenPhase.NoRouter -> NoRouterCard(toRouters)
            ScreenPhase.Loading -> LoadingCard()
            is ScreenPhase.Error -> RosErrorCard(phase.error, model::retry, toRouters)
            ScreenPhase.Ready -> {
                // The failure banner appears only in Ready, above the list, and its close action
                // clears the message through the model.
                s.errorMessage?.let { ActionErrorBanner(it, model::dismissError) }
                // Only hotspot sessions get this heading with a Vouchers link; a PPP list starts
                // straight with its rows.
                if (s.kind == SessionKind.Hotspot) SpaceBetweenRow {
                    Text("Hotspot sessions", style = MtType.section)
                    Text("Vouchers", style = MtType.small, color = MtColors.link,
                        modifier = Modifier.clickable { nav.go(Routes.Hotspot) })
                }
                // An empty list shows a plain notice card instead of an empty list card.
                if (s.sessions.isEmpty()) {
                    MtCard(Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
                        Text("No active sessions.", style = MtType.bodyMuted)
                    }
                } else {
                    // Tapping Disconnect does not kick the session; it only passes the row to
                    // requestKick, and the dialog below decides.
                    MtListCard(s.sessions) { row -> UserRow(row) { model.requestKick(row) } }
                }
            }
        }
    }
    // The dialog is composed outside MtPage, and it shows whenever confirmKick holds a row. An
    // outside tap, back press and Cancel all call cancelKick, and the title and text come from
    // that row.
    s.confirmKick?.let { row ->
        AlertDialog(
            onDismissRequest = model::cancelKick,
            confirmButton = { TextButton(model::confirmKick) { Text("Disconnect", color = MtColors.danger) } },
            dismissButton = { TextButton(model::cancelKick) { Text("Cancel") } },
            title = { Text("Disconnect ${row.name}?") },
            text = { Text(row.detail) },
            containerColor = MtColors.surface, titleContentColor = MtColors.text, textContentColor = MtColors.textSecondary,
        )
    }
}

@Composable
private fun UserRow(row: UserRowUi, onKick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all leftover width, so Disconnect stays at the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(row.name, style = MtType.body)
            Text(row.detail, style = MtType.mono, color = MtColors.textSecondary)
            Text(row.state, style = MtType.small, color = MtColors.ok)
        }
        // clickable comes before padding, so the 8dp padding is part of the touch area and the
        // target is larger than the text.
        Text("Disconnect", style = MtType.small, color = MtColors.danger,
            modifier = Modifier.clickable(onClick = onKick).padding(8.dp))
    }
}
