/*
 * Pairs a script shortcut's display name with its command text.
 */
package com.obvotec.mikrotikmanager.data.mock

data class ScriptShortcut(val name: String, val cmd: String)
