package com.obvotec.mikrotikmanager.ui.screens.dashboard

/** Состояние интерфейса в списке дашборда. */
enum class IfaceStatus { Up, Down, Disabled }
