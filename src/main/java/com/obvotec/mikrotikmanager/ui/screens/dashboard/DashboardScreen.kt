/*
 * Builds the Dashboard tab from DashboardViewModel. The screen creates the model with the app
 * container's router connections, asks it to poll while the screen is visible, and recomposes from
 * its state flow. The state's phase picks the body: a no-router card, a loading card, an error
 * card with retry, or the ready cards. The header, the no-router card and the error card all lead
 * to the Routers tab. The traffic card draws the rx and tx series as lines in a fixed 320 by 74
 * box, scaled to the canvas size.
 */
package com.obvotec.mikrotikmanager.ui.screens.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.ui.components.BottomNav
import com.obvotec.mikrotikmanager.ui.components.MainTab
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtListCard
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.RouterHeader
import com.obvotec.mikrotikmanager.ui.components.SpaceBetweenRow
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.navigation.Routes
import com.obvotec.mikrotikmanager.ui.screens.common.LoadingCard
import com.obvotec.mikrotikmanager.ui.screens.common.NoRouterCard
import com.obvotec.mikrotikmanager.ui.screens.common.PollWhileVisible
import com.obvotec.mikrotikmanager.ui.screens.common.RosErrorCard
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtType

/** Dashboard tab: the selected router's resources, WAN traffic and interfaces. */
@Composable
fun DashboardScreen(nav: Nav) {
    val container = appContainer()
    // The factory runs only when no DashboardViewModel exists yet for this owner, so the same
    // model and its state survive recomposition.
    val model = viewModel<DashboardViewModel> { DashboardViewModel(container.routerConnections) }
    PollWhileVisible(model) { model.poll() }
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the page.
    val s by model.state.collectAsStateWithLifecycle()
    val toRouters = { nav.tab(MainTab.Routers) }
    // The status dot is lit only when a router is named and online, so with no router the header
    // reads "No router" as offline.
    MtPage(
        header = { RouterHeader("Dashboard", s.routerName ?: "No router", s.routerName != null && s.online, toRouters) },
        footer = { BottomNav(MainTab.Dashboard, nav::tab) },
        contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 16.dp),
        spacing = 10.dp,
    ) {
        // Binding phase lets the Error branch read phase.error through a smart cast.
        when (val phase = s.phase) {
            ScreenPhase.NoRouter -> NoRouterCard(toRouters)
            ScreenPhase.Loading -> LoadingCard()
            is ScreenPhase.Error -> RosErrorCard(phase.error, model::retry, toRouters)
            ScreenPhase.Ready -> {
                // In Ready each card is optional: a null resource, null traffic or an empty
                // interface list leaves that card out, so Ready can render with no cards.
                s.resource?.let { ResourceCard(it) }
                s.traffic?.let { TrafficCard(it) { nav.go(Routes.History) } }
                if (s.interfaces.isNotEmpty()) MtListCard(s.interfaces) { IfaceRow(it) }
            }
        }
    }
}

@Composable
private fun ResourceCard(r: ResourceUi) {
    MtCard(Modifier.fillMaxWidth(), padding = PaddingValues(16.dp), spacing = 8.dp) {
        Text("Resources", style = MtType.cardTitle)
        // Every value is already a string; only CPU and memory get a percent sign appended.
        listOf(
            "CPU" to "${r.cpu}%", "Memory" to "${r.memory}%", "Uptime" to r.uptime,
            "RouterOS" to r.routerOs, "Board" to r.board, "Temperature" to r.temperature,
        ).forEach { (label, value) ->
            SpaceBetweenRow {
                Text(label, style = MtType.bodyMuted)
                Text(value, style = MtType.mono, color = MtColors.text)
            }
        }
    }
}

/** WAN rates and a sparkline; the points lie in a 320 × 74 box (y 66 is zero, 8 the ceiling). */
@Composable
private fun TrafficCard(t: TrafficUi, onHistory: () -> Unit) {
    MtCard(Modifier.fillMaxWidth(), padding = PaddingValues(16.dp), spacing = 8.dp) {
        SpaceBetweenRow {
            Text("Traffic · ${t.iface}", style = MtType.cardTitle)
            Text("History", style = MtType.small, color = MtColors.link, modifier = Modifier.clickable(onClick = onHistory))
        }
        SpaceBetweenRow {
            Text("↓ ${t.rxRate}", style = MtType.mono, color = MtColors.accent)
            Text("↑ ${t.txRate}", style = MtType.mono, color = MtColors.blue)
        }
        Canvas(Modifier.fillMaxWidth().height(74.dp)) {
            // sx and sy map the 320 × 74 design box onto the canvas. On a canvas 640px wide and
            // 148px tall both are 2, so the point (160, 66) is drawn at (320, 132).
            val sx = size.width / 320f
            val sy = size.height / 74f
            listOf(t.rxPoints to MtColors.accent, t.txPoints to MtColors.blue).forEach { (points, color) ->
                val path = Path()
                // The first point starts the path and each later point draws a line to it; an
                // empty series gives an empty path, which draws nothing.
                points.forEachIndexed { i, (x, y) -> if (i == 0) path.moveTo(x * sx, y * sy) else path.lineTo(x * sx, y * sy) }
                // rx is drawn before tx, so where the two lines cross, tx is on top.
                drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
            }
        }
    }
}

@Composable
private fun IfaceRow(i: IfaceUi) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name takes all leftover width, which pushes the rates and the status to the right
        // edge.
        Text(i.name, style = MtType.body, modifier = Modifier.weight(1f))
        Text("↓ ${i.rx}  ↑ ${i.tx}", style = MtType.mono, color = MtColors.textSecondary)
        // The status text is the enum constant's name. The when has no else, so any new
        // IfaceStatus needs a colour here before this compiles.
        Text(
            i.status.name,
            style = MtType.small,
            color = when (i.status) {
                IfaceStatus.Up -> MtColors.ok
                IfaceStatus.Down -> MtColors.danger
                IfaceStatus.Disabled -> MtColors.textMuted
            },
        )
    }
}
