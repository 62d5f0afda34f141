/*
 * One switchable setting row: a title, a subtitle line and its on state.
 */
package com.obvotec.mikrotikmanager.data.mock

data class AlertToggle(val title: String, val sub: String, val on: Boolean)
