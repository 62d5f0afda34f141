/*
 * Holds per-interface traffic as display strings plus an up or down flag.
 */
package com.obvotec.mikrotikmanager.data.mock

data class IfaceStat(val name: String, val rx: String, val tx: String, val up: Boolean)
