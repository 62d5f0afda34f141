/*
 * One roster entry: initial, name, free-text scope and TeamRole.
 */
package com.obvotec.mikrotikmanager.data.mock

data class TeamMember(
    val initial: String,
    val name: String,
    val scope: String,
    val role: TeamRole,
)
