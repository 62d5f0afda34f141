package com.obvotec.mikrotikmanager.ui.navigation

import com.obvotec.mikrotikmanager.ui.components.MainTab

/**
 * The app's navigation contract. Screen composables depend on this single [Nav] object instead
 * of a scatter of per-screen lambdas, so signing out from anywhere goes through one [signOut].
 */
interface Nav {
    /** Navigate to [route]. */
    fun go(route: String)

    /** Pop the current destination (back). */
    fun back()

    /**
     * Open [tab]'s top-level screen. Pops up to the routers destination with `saveState` and
     * navigates with `restoreState`, so switching tabs keeps each tab's back-stack state.
     */
    fun tab(tab: MainTab)

    /** Successful sign-in/registration: enter the app (no back into the auth flow). */
    fun finishAuth()

    /** Sign out: return to the sign-in screen with the back stack cleared. */
    fun signOut()
}
