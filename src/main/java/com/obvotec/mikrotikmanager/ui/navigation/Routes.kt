package com.obvotec.mikrotikmanager.ui.navigation

import android.net.Uri
import com.obvotec.mikrotikmanager.ui.components.MainTab

/**
 * All navigation routes in one place, so screen composables reference `Routes.…` instead of
 * scattering string literals.
 */
object Routes {
    // Main tabs.
    const val Routers = "routers"
    const val Dashboard = "dashboard"
    const val Users = "users"
    const val Firewall = "firewall"
    const val Tools = "tools"

    const val Templates = "templates"
    const val Backups = "backups"
    const val Diagnose = "diagnose"

    const val Sites = "sites"
    const val Plans = "plans"
    const val AuditLog = "audit-log"
    const val History = "history"
    const val Alerts = "alerts"

    const val Hotspot = "hotspot"

    const val Assistant = "assistant"

    // Router form (add / edit).
    const val AddRouter = "add-router"
    /**
     * Pattern for the router form. "id" is an optional query argument: absent when adding, filled
     * by editRouter.
     */
    const val AddOrEditRouter = "add-router?id={id}"

    /** Edit-router route for the router with the given [id]. */
    fun editRouter(id: String): String = "add-router?id=${Uri.encode(id)}"

    /** The navigation route of [tab]'s top-level screen. */
    fun forTab(tab: MainTab): String =
        when (tab) {
            // The when is exhaustive, so a new MainTab entry won't compile until it gets a route
            // here.
            MainTab.Routers -> Routers
            MainTab.Dashboard -> Dashboard
            MainTab.Users -> Users
            MainTab.Firewall -> Firewall
            MainTab.Tools -> Tools
        }

    // Auth routes.
    const val SignIn = "sign-in"
    /**
     * The phone is a path segment, so verify() encodes it; for example "+15550100" becomes
     * "%2B15550100".
     */
    const val Verify = "verify/{phone}?resend={resend}"
    const val CreateAccount = "create-account"

    /** Verify-phone route for [phone]. */
    fun verify(
        phone: String,
        resendInSeconds: Int,
    ): String = "verify/${Uri.encode(phone)}?resend=$resendInSeconds"

    /** Destinations that belong to auth. */
    val authRoutes: Set<String> = setOf(SignIn, Verify, CreateAccount)
}
