/*
 * Renders the router list screen. RoutersScreen builds a view model from the app container,
 * collects its router list and refreshing flag as state, and passes them with refresh and select
 * callbacks to RoutersContent. RoutersContent keeps only the search query as its own state and
 * filters the list by it. It then shows one of three things: a spinner while the list is null, an
 * add-router card when nothing matches, or a lazy list of router cards. Tapping a card selects
 * that router and switches to the dashboard tab, and long-pressing opens its edit screen, all
 * through the given Nav.
 */
package com.obvotec.mikrotikmanager.ui.screens.routers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.data.Router
import com.obvotec.mikrotikmanager.data.routeros.RouterEndpoint
import com.obvotec.mikrotikmanager.ui.components.BottomNav
import com.obvotec.mikrotikmanager.ui.components.IconBtn
import com.obvotec.mikrotikmanager.ui.components.MainTab
import com.obvotec.mikrotikmanager.ui.components.MtButton
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtIcons
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.MtTextField
import com.obvotec.mikrotikmanager.ui.components.Pill
import com.obvotec.mikrotikmanager.ui.components.SpaceBetweenRow
import com.obvotec.mikrotikmanager.ui.components.VSpace
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.navigation.Routes
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * Router list screen: header, shortcut pills, search field and the pull-to-refresh
 * list of routers.
 */
@Composable
fun RoutersScreen(nav: Nav) {
    // The container is read during composition so the factory lambda can capture it. The
    // initializer only runs when no RoutersViewModel exists yet for this owner, so recompositions
    // reuse the same instance and its flows.
    val container = appContainer()
    val model: RoutersViewModel = viewModel(
        factory = viewModelFactory {
            initializer { RoutersViewModel(container.routerRepository, container.routerConnections) }
        },
    )
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. A null
    // value is passed on as-is, and RoutersContent treats it as "not loaded yet".
    val routers by model.routers.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()

    RoutersContent(
        nav = nav,
        list = routers,
        refreshing = refreshing,
        onRefresh = model::refresh,
        onSelect = model::select,
    )
}

/**
 * Holds no view model, so it can be driven with just nav and a list; the callback defaults do
 * nothing and refreshing defaults to false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoutersContent(
    nav: Nav,
    list: List<Router>?,
    refreshing: Boolean = false,
    onRefresh: () -> Unit = {},
    onSelect: (String) -> Unit = {},
) {
    // rememberSaveable keeps the typed query across configuration changes, so the filter stays
    // applied after rotation.
    var query by rememberSaveable { mutableStateOf("") }
    // Routers whose name or host contains the query (case-insensitive); a blank query keeps all.
    val filtered = remember(query, list) {
        // The filter is recomputed only when query or list changes. A null list filters as empty,
        // but that case never reaches the list because the null branch below is checked first. For
        // example, query "gw" keeps a router named "Office-GW" because the match ignores case.
        val all = list ?: emptyList()
        all.filter {
            // isBlank lets a whitespace-only query such as "  " keep every router instead of
            // matching on spaces.
            query.isBlank() ||
                it.name.contains(query, ignoreCase = true) ||
                it.host.contains(query, ignoreCase = true)
        }
    }

    // Header and footer are separate slots, so only the trailing content holds the pull-to-refresh
    // area and the list; the pills and search field stay fixed above it.
    MtPage(
        header = {
            Column(Modifier) {
                SpaceBetweenRow(
                    Modifier.padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 12.dp),
                    content = {
                        Text("Mikhmon", style = MtType.h1)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            IconBtn(MtIcons.bell, "Alerts", onClick = { nav.go(Routes.Alerts) }, notificationDot = true)
                            IconBtn(
                                MtIcons.search,
                                "Activity",
                                onClick = { nav.go(Routes.AuditLog) },
                            )
                        }
                    },
                )
                // horizontalScroll comes before padding, so the 20dp side padding sits inside the
                // scrolled content and lets the pills overflow past the screen width.
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Styled with the danger colours and a bell icon; it opens the same Alerts
                    // route as the bell button in the header.
                    Pill(
                        label = "3 alerts",
                        active = false,
                        color = MtColors.danger,
                        bg = MtColors.dangerTint,
                        border = MtColors.dangerBorder,
                        leading = { Icon(MtIcons.bell, null, Modifier.size(12.dp), tint = MtColors.danger) },
                        onClick = { nav.go(Routes.Alerts) },
                    )
                    Pill(label = "Customers", active = false, onClick = { nav.go(Routes.Sites) })
                    Pill(label = "Diagnose", active = false, onClick = { nav.go(Routes.Diagnose) })
                    Pill(label = "Backups", active = false, onClick = { nav.go(Routes.Backups) })
                    Pill(label = "Plans", active = false, onClick = { nav.go(Routes.Plans) })
                }
                // Each edit writes query, which changes a key of the remembered filter and
                // re-filters the list on the next composition.
                MtTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                    placeholder = "Search by name or host",
                    minHeight = 44.dp,
                )
            }
        },
        footer = { BottomNav(MainTab.Routers, nav::tab) },
        false,
        PaddingValues(0.dp),
        0.dp,
    ) {
        // The spinner follows the refreshing flow from the view model. onRefresh only forwards the
        // pull gesture, and the indicator hides when that flow goes back to false.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Branch order matters: a null list also gives an empty filtered list, so checking
            // isEmpty first would show the add-router card while loading.
            when {
                list == null -> {
                    // Routers not loaded yet — show a spinner instead of the empty state.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = MtColors.accent)
                    }
                }
                // Reached both when there are no routers and when routers exist but none matches
                // the query; both cases show the same add-router card.
                filtered.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
                        EmptyRoutersCard { nav.go(Routes.AddRouter) }
                    }
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The zero-size item still gets the 10dp arrangement gap after it, so the
                        // first card starts 14dp below the top (4dp content padding plus 10dp).
                        item { Spacer(Modifier) }
                        // Keying by id keeps each card's item state tied to its router when
                        // filtering removes rows. Ids must be unique, because LazyColumn throws on
                        // duplicate keys.
                        items(filtered, key = { it.id }) { router ->
                            RouterCard(
                                router = router,
                                onClick = {
                                    // Make this the active router before opening its dashboard.
                                    onSelect(router.id)
                                    nav.tab(MainTab.Dashboard)
                                },
                                onLongClick = { nav.go(Routes.editRouter(router.id)) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Empty-state card with a button to add a router. */
@Composable
private fun EmptyRoutersCard(onAdd: () -> Unit) {
    // spacing is 0, so the vertical gaps inside the card come only from the VSpace calls below.
    MtCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(horizontal = 20.dp, vertical = 28.dp),
        spacing = 0.dp,
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // clip comes before background so the tint fills the rounded 56dp tile, and the border
            // is drawn with the same 16dp shape.
            Box(
                Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MtColors.accentTint)
                    .border(1.dp, MtColors.accentBorder, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(MtIcons.router, null, Modifier.size(28.dp), tint = MtColors.accent)
            }
            VSpace(16.dp)
            Text("No routers yet", style = MtType.h2)
            VSpace(6.dp)
            Text(
                "Add a MikroTik by its IP or hostname. The password is encrypted with the Android Keystore and never leaves this device.",
                style = MtType.bodyMuted.copy(fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp),
            )
            VSpace(20.dp)
            MtButton(
                text = "Add router",
                onClick = onAdd,
                icon = MtIcons.plus,
                modifier = Modifier.fillMaxWidth(),
                height = 48.dp,
            )
        }
    }
}

/**
 * Suffix shown next to a router's host on the card.
 * - no local host configured → no suffix.
 * - [RouterEndpoint.Local] → "· local", [RouterEndpoint.Public] → "· public".
 * - any other endpoint state → no suffix.
 */
fun Router.endpointSuffix(): String {
    // A null, empty or whitespace localHost gives no suffix whatever activeEndpoint holds. For
    // example, localHost "  " with Local still returns "".
    if (localHost.isNullOrBlank()) return ""
    // The else branch covers every other activeEndpoint value, so the card then shows the bare
    // host.
    return when (activeEndpoint) {
        RouterEndpoint.Local -> " · local"
        RouterEndpoint.Public -> " · public"
        else -> ""
    }
}

/**
 * Lays out one router as a clickable card: status row, host line with endpoint suffix, and a row
 * of model, version and uptime. Taps and long presses go straight to the callbacks from
 * RoutersContent.
 */
@Composable
private fun RouterCard(router: Router, onClick: () -> Unit, onLongClick: () -> Unit) {
    // One colour, chosen by the online flag, is shared by the status dot and the Online/Offline
    // label.
    val statusColor = if (router.online) MtColors.ok else MtColors.danger
    MtCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(16.dp),
        onClick = onClick,
        spacing = 10.dp,
        onLongClick = onLongClick,
    ) {
        SpaceBetweenRow(
            content = {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .size(8.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(statusColor)
                                .border(3.dp, statusColor.copy(alpha = 0.25f), androidx.compose.foundation.shape.CircleShape),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(if (router.online) "Online" else "Offline", color = statusColor, style = MtType.small)
                    }
                }
            },
        )
        // The suffix is appended directly to the host, for example "core-router · local", or
        // nothing when endpointSuffix returns "".
        Text(
            router.host + router.endpointSuffix(),
            style = MtType.mono.copy(color = MtColors.textMuted, fontSize = 13.sp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Text(router.model, style = MtType.small)
            // Version and uptime are printed as stored on Router, with only the "v" and "Up "
            // prefixes added here.
            Text("v${router.version}", style = MtType.small)
            Text("Up ${router.uptime}", style = MtType.small)
        }
    }
}
