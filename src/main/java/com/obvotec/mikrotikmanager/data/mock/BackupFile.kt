package com.obvotec.mikrotikmanager.data.mock

/** A backup file with its metadata. */
data class BackupFile(val file: String, val meta: String)
