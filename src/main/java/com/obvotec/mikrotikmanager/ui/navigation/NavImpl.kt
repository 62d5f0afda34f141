/*
 * Implements Nav on top of a NavHostController. Tab switches keep one copy of each tab's screen
 * and restore its saved state. Sign-in completion and sign-out clear the whole back stack, so Back
 * cannot return across the auth boundary.
 */
package com.obvotec.mikrotikmanager.ui.navigation

import androidx.navigation.NavHostController
import com.obvotec.mikrotikmanager.ui.components.MainTab

internal class NavImpl(
    private val navController: NavHostController,
) : Nav {
    override fun go(route: String) {
        navController.navigate(route) { launchSingleTop = true }
    }

    override fun back() {
        navController.popBackStack()
    }

    override fun tab(tab: MainTab) {
        navController.navigate(Routes.forTab(tab)) {
            // Saving state while popping to Routers and then restoring it lets each tab resume
            // where it was left.
            popUpTo(Routes.Routers) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    override fun finishAuth() {
        navController.navigate(Routes.Routers) {
            // Popping the graph id inclusively removes every entry, including the auth screens.
            popUpTo(navController.graph.id) { inclusive = true }
        }
    }

    override fun signOut() {
        val current = navController.currentDestination?.route
        // Already on a bare sign-in screen: nothing to do.
        if (current == Routes.SignIn && navController.previousBackStackEntry == null) return
        navController.navigate(Routes.SignIn) {
            popUpTo(navController.graph.id) { inclusive = true }
        }
    }
}
