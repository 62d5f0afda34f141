package com.obvotec.mikrotikmanager.ui.screens.addrouter

import com.obvotec.mikrotikmanager.data.RouterForm
import com.obvotec.mikrotikmanager.data.RouterFormErrors

/** UI state for the router form screen. */
data class AddRouterUiState(
    val form: RouterForm = RouterForm(),
    val errors: RouterFormErrors = RouterFormErrors(),
    val test: TestState = TestState.Idle,
    val testMessage: String? = null,
    val saving: Boolean = false,
    val saveError: String? = null,
    val saved: Boolean = false,
    val editing: Boolean = false,
    val loading: Boolean = false,
    /** Note shown when the pinned certificate will be cleared; `null` otherwise. */
    val pinNote: String? = null,
    val confirmDelete: Boolean = false,
    val deleting: Boolean = false,
    val deleted: Boolean = false,
)
