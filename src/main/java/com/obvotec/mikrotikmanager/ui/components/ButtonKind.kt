package com.obvotec.mikrotikmanager.ui.components

/** Look of an [MtButton]. */
enum class ButtonKind { Primary, Secondary, Danger, Ghost }
