/*
 * Immutable value for one backup, carrying its id, name and meta text.
 */
package com.obvotec.mikrotikmanager.ui.screens.tools

/**
 * As a data class, two instances are equal only when all three fields match.
 */
data class BackupUi(val id: String, val name: String, val meta: String)
