package com.obvotec.mikrotikmanager.ui.screens.addrouter

/** Shown in the editor after a security change voided the [pin][AddRouterUiState.pinNote]. */
internal const val PIN_CLEARED_NOTE =
    "The pinned certificate will be cleared because the host or security settings changed. " +
        "It’s pinned again on the next connection."
