/*
 * Values of the map in RouterConnections.activeEndpoints, one per router id.
 */
package com.obvotec.mikrotikmanager.data.routeros

enum class RouterEndpoint { Local, Public }
