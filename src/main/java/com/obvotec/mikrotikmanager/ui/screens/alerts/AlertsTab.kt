package com.obvotec.mikrotikmanager.ui.screens.alerts

/** Which alerts sub-tab is selected: Events, Watch, or Channels. */
enum class AlertsTab { Events, Watch, Channels }
