package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The app's named icons. None has its art yet: each is a placeholder, one filled shape on a 24x24
 * viewport, a different shape per icon so they can be told apart.
 */
object MtIcons {
    val arrow = placeholder("arrow", "M6 4L20 12L6 20Z") // triangle pointing right
    val bell = placeholder("bell", "M4 17A8 8 0 0 1 20 17Z") // half disc
    val chart = placeholder("chart", "M9 3H15V21H9Z") // upright bar
    val check = placeholder("check", "M12 2L22 12L12 22L2 12Z") // diamond
    val chevronDown = placeholder("chevronDown", "M3 6H21L12 19Z") // triangle pointing down
    val download = placeholder("download", "M3 9H21V15H3Z") // flat bar
    val plus = placeholder("plus", "M4 4H20V20H4Z") // square
    val router = placeholder("router", "M4 4L20 20H4Z") // right-angled triangle
    val search = placeholder("search", "M12 3A9 9 0 1 1 11.99 3Z") // disc
    val server = placeholder("server", "M7 3H17L22 12L17 21H7L2 12Z") // hexagon
    val shield = placeholder("shield", "M12 2L22 9L18 21H6L2 9Z") // pentagon
    val sparkle = placeholder("sparkle", "M12 3L21 19H3Z") // triangle pointing up
    val target = placeholder("target", "M18 4V20L4 12Z") // triangle pointing left
}

private fun placeholder(name: String, d: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(d), fill = SolidColor(Color.Black))
        .build()
