package com.obvotec.mikrotikmanager.ui.components

/** The bottom navigation tabs, in bar order; the name is the tab's label. */
enum class MainTab { Routers, Dashboard, Users, Firewall, Tools }
