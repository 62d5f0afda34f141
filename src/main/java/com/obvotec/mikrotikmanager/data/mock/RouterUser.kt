/*
 * Plain value holding one router user's name, detail, state and active flag.
 */
package com.obvotec.mikrotikmanager.data.mock

data class RouterUser(
    val name: String,
    val detail: String,
    val state: String,
    val active: Boolean,
)
