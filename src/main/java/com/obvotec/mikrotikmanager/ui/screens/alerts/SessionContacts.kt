package com.obvotec.mikrotikmanager.ui.screens.alerts

import com.obvotec.mikrotikmanager.di.AppContainer
import kotlinx.coroutines.flow.firstOrNull

/**
 * Pairs the signed-in user's `(phone, email)` from the session store, or nulls when no session is
 * active.
 */
suspend fun sessionContacts(container: AppContainer): Pair<String?, String?> {
    // Reads only the first emitted session, so later sign-ins or sign-outs are not observed.
    val session = container.sessionStore.session.firstOrNull()
    // Either value is null when the session, its user, or that field is missing.
    return session?.user?.phone to session?.user?.email
}
