package com.obvotec.mikrotikmanager.ui.screens.firewall

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.obvotec.mikrotikmanager.data.routeros.FirewallRule

/**
 * Holds every FirewallScreen argument so the call can be repeated exactly when the composer
 * restarts this scope.
 */
private class FirewallScreenLambda1(
    private val state: FirewallUiState,
    private val onRefresh: () -> Unit,
    private val onTabSelected: (FirewallTab) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onAdd: () -> Unit,
    private val content: @Composable () -> Unit,
    private val onRemove: (FirewallRule) -> Unit,
    private val onClear: () -> Unit,
    private val changed: Int,
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(
        p1: Composer?,
        p2: Int?,
    ) {
        // The p2 argument is ignored; the saved change flags are reused with their lowest bit set.
        FirewallScreen(
            state,
            onRefresh,
            onTabSelected,
            onSearch,
            onAdd,
            content,
            onRemove,
            onClear,
            p1,
            changed or 0x1,
        )
    }
}
