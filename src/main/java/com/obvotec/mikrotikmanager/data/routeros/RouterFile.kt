package com.obvotec.mikrotikmanager.data.routeros

/** One row in the router's file list. [size] is in bytes, null when the router's reply didn't include one.
 *  [created] is the router's own raw date/time string, kept unparsed.
 */
data class RouterFile(
    val id: String,        // RouterOS internal id
    val name: String,
    val type: String,
    val size: Long?,
    val created: String?,
)
