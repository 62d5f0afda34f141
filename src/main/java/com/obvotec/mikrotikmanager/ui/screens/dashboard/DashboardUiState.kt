package com.obvotec.mikrotikmanager.ui.screens.dashboard

import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase

/** Состояние экрана дашборда. */
data class DashboardUiState(
    val routerName: String? = null,
    val online: Boolean = true,
    val phase: ScreenPhase = ScreenPhase.Loading,
    val resource: ResourceUi? = null,
    val traffic: TrafficUi? = null,
    val interfaces: List<IfaceUi> = emptyList(),
)
