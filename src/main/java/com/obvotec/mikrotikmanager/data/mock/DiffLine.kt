package com.obvotec.mikrotikmanager.data.mock

/** One line of the config diff. */
data class DiffLine(val kind: DiffKind, val text: String)
