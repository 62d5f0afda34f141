package com.obvotec.mikrotikmanager.ui.screens.dashboard

/** Строка списка интерфейсов дашборда: имя, трафик rx/tx и состояние. */
data class IfaceUi(val name: String, val rx: String, val tx: String, val status: IfaceStatus)
