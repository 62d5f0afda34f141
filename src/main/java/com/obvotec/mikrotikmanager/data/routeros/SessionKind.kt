package com.obvotec.mikrotikmanager.data.routeros

/** Kind of active session: hotspot or PPP. */
enum class SessionKind { Hotspot, Ppp }
