package com.obvotec.mikrotikmanager.data.mock

/** One dated backup version and what changed in it. */
data class BackupVersion(val whenText: String, val change: String, val changed: Boolean)
