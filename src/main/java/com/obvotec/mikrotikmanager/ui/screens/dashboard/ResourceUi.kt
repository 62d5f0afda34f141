package com.obvotec.mikrotikmanager.ui.screens.dashboard

/** Системные ресурсы роутера для дашборда. */
data class ResourceUi(
    val cpu: Int,
    val memory: Int,
    val uptime: String,
    val routerOs: String,
    val board: String,
    val temperature: String,
)
