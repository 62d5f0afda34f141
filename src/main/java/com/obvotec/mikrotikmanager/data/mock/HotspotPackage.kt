/*
 * Describes one hotspot package as preformatted name, limits and price text.
 */
package com.obvotec.mikrotikmanager.data.mock

data class HotspotPackage(val name: String, val limits: String, val price: String)
