package com.obvotec.mikrotikmanager.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.obvotec.mikrotikmanager.data.session.Session
import com.obvotec.mikrotikmanager.ui.screens.alerts.AlertsScreen
import com.obvotec.mikrotikmanager.ui.screens.assistant.AssistantScreen
import com.obvotec.mikrotikmanager.ui.screens.addrouter.AddRouterScreen
import com.obvotec.mikrotikmanager.ui.screens.auditlog.AuditLogScreen
import com.obvotec.mikrotikmanager.ui.screens.auth.CreateAccountScreen
import com.obvotec.mikrotikmanager.ui.screens.auth.SignInScreen
import com.obvotec.mikrotikmanager.ui.screens.auth.VerifyScreen
import com.obvotec.mikrotikmanager.ui.screens.backups.BackupsScreen
import com.obvotec.mikrotikmanager.ui.screens.dashboard.DashboardScreen
import com.obvotec.mikrotikmanager.ui.screens.diagnose.DiagnoseScreen
import com.obvotec.mikrotikmanager.ui.screens.firewall.FirewallScreen
import com.obvotec.mikrotikmanager.ui.screens.history.HistoryScreen
import com.obvotec.mikrotikmanager.ui.screens.hotspot.HotspotScreen
import com.obvotec.mikrotikmanager.ui.screens.plans.PlansScreen
import com.obvotec.mikrotikmanager.ui.screens.routers.RoutersScreen
import com.obvotec.mikrotikmanager.ui.screens.sites.SitesScreen
import com.obvotec.mikrotikmanager.ui.screens.templates.TemplatesScreen
import com.obvotec.mikrotikmanager.ui.screens.tools.ToolsScreen
import com.obvotec.mikrotikmanager.ui.screens.users.UsersScreen
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * Maps a resolved [Session] to the start destination the nav graph opens on.
 *
 * - No session -> "sign-in"
 * - Session present but profile incomplete -> "create-account"
 * - Session present and complete -> "routers"
 */
fun startDestinationFor(session: Session?): String {
    if (session == null) return Routes.SignIn
    // These strings must match routes registered in AppNavHost, or NavHost cannot find its start
    // destination.
    return if (session.user.profileComplete) Routes.Routers else Routes.CreateAccount
}

/**
 * The app's top-level Navigation-Compose graph. One destination per screen.
 *
 * The [Nav] is constructed internally from the [NavHostController]. [startDestination]
 * defaults to "sign-in".
 *
 * When [sessionFlow] is given and the session goes from present to null, the user is sent
 * back to auth through [Nav.signOut], unless the current destination is already one of
 * [Routes.authRoutes].
 *
 * [sessionFlow] is nullable so this composable stays usable without a session source.
 */
@Composable
fun AppNavHost(
    startDestination: String = Routes.SignIn,
    sessionFlow: Flow<Session?>? = null,
) {
    val navigator = rememberNavController()
    // Keyed on the controller, so every screen gets the same NavImpl and a new one is built only
    // if the controller changes.
    val nav: Nav = remember(navigator) { NavImpl(navigator) }
    if (sessionFlow != null) {
        // A new sessionFlow instance restarts collection, and drop(1) then skips that flow's first
        // value again.
        LaunchedEffect(sessionFlow) {
            // React only to changes of the signed-in state; drop(1) skips the first value.
            sessionFlow
                .map { it != null }
                .distinctUntilChanged()
                .drop(1)
                .collect { signedIn ->
                    if (!signedIn && navigator.currentDestination?.route !in Routes.authRoutes) {
                        // currentDestination.route is the route pattern as registered, such as
                        // "verify/{phone}?resend={resend}", not the filled-in path, so the
                        // auth-route check compares against those patterns.
                        nav.signOut()
                    }
                }
        }
    }
    NavHost(
        navController = navigator,
        startDestination = startDestination,
    ) {
        composable(Routes.SignIn) { SignInScreen(nav) }
        // phone is a path segment and must be present; resend is a query parameter and may be left
        // off, for example "verify/123?resend=30" or just "verify/123".
        composable(
            route = Routes.Verify,
            arguments = listOf(
                navArgument("phone") { type = NavType.StringType },
                // Resend cooldown in seconds.
                navArgument("resend") { type = NavType.IntType; defaultValue = 60 },
            ),
        ) { entry ->
            val phone = entry.arguments?.getString("phone").orEmpty()
            // Bundle.getInt gives 0 for a missing key, but the declared default of 60 is already
            // filled in, so "?: 60" only applies when arguments is null.
            val resend = entry.arguments?.getInt("resend") ?: 60
            VerifyScreen(nav, phone, resend)
        }
        composable(Routes.CreateAccount) { CreateAccountScreen(nav) }

        composable(Routes.Routers) { RoutersScreen(nav) }
        composable(Routes.Dashboard) { DashboardScreen(nav) }
        composable(Routes.Users) { UsersScreen(nav) }
        composable(Routes.Firewall) { FirewallScreen(nav) }
        composable(Routes.Tools) { ToolsScreen(nav) }
        composable(
            route = Routes.AddOrEditRouter,
            arguments = listOf(navArgument("id") {
                // nullable = true is required for a null default; a non-nullable StringType with
                // defaultValue = null is rejected when the graph is built.
                type = NavType.StringType; nullable = true; defaultValue = null
            }),
        ) { entry ->
            // Optional router id; null when absent.
            AddRouterScreen(nav, entry.arguments?.getString("id"))
        }
        composable(Routes.Assistant) { AssistantScreen(nav) }

        composable(Routes.Alerts) { AlertsScreen(nav) }
        composable(Routes.Diagnose) { DiagnoseScreen(nav) }
        composable(Routes.History) { HistoryScreen(nav) }
        composable(Routes.Backups) { BackupsScreen(nav) }
        composable(Routes.Sites) { SitesScreen(nav) }
        composable(Routes.Hotspot) { HotspotScreen(nav) }
        composable(Routes.Templates) { TemplatesScreen(nav) }
        composable(Routes.AuditLog) { AuditLogScreen(nav) }
        composable(Routes.Plans) { PlansScreen(nav) }
    }
}
