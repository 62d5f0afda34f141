/*
 * Team roles, each carrying a display label equal to its name.
 */
package com.obvotec.mikrotikmanager.data.mock

enum class TeamRole(val label: String) {
    Owner("Owner"), Operator("Operator"), Viewer("Viewer"),
}
