package com.obvotec.mikrotikmanager.ui.screens.users

import com.obvotec.mikrotikmanager.data.routeros.ActiveSession
import com.obvotec.mikrotikmanager.data.routeros.SessionKind
import com.obvotec.mikrotikmanager.data.routeros.formatBytes
import com.obvotec.mikrotikmanager.data.routeros.formatUptimeShort
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase

/**
 * State of the Users screen: the sessions of the selected [kind], the row waiting for a kick
 * confirmation and the last kick failure.
 */
data class UsersUiState(
    val routerName: String? = null,
    val online: Boolean = true,
    val kind: SessionKind = SessionKind.Hotspot,
    val phase: ScreenPhase = ScreenPhase.Loading,
    val sessions: List<UserRowUi> = emptyList(),
    val confirmKick: UserRowUi? = null,
    val errorMessage: String? = null,
)

/** One session row, keyed by the session id; the texts read like UsersMock's rows. */
data class UserRowUi(val key: String, val name: String, val detail: String, val state: String)

/** Hotspot rows show address and usage ("10.5.50.23 · 1.2 GB"), PPP rows service and address. */
fun toRow(s: ActiveSession): UserRowUi {
    val usage = if (s.bytesIn == null && s.bytesOut == null) null else formatBytes((s.bytesIn ?: 0) + (s.bytesOut ?: 0))
    return UserRowUi(
        key = s.id,
        name = s.user,
        detail = listOfNotNull(s.service, s.address.ifBlank { null }, usage).joinToString(" · "),
        state = "${if (s.kind == SessionKind.Ppp) "Connected" else "Active"} · ${formatUptimeShort(s.uptime)}",
    )
}
