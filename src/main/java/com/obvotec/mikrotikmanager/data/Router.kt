/*
 * Holds the display-ready view of a router: status text, online flag, plus optional local host and
 * active endpoint.
 */
package com.obvotec.mikrotikmanager.data

import com.obvotec.mikrotikmanager.data.routeros.RouterEndpoint

data class Router(
    val id: String,
    val name: String,
    val host: String,
    val model: String,
    val version: String,
    val uptime: String,
    val online: Boolean,
    val localHost: String? = null,
    val activeEndpoint: RouterEndpoint? = null,
)
