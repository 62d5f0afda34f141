package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Outline icon on a 24x24 viewport, one stroked path per SVG path string in [paths]. */
fun strokeIcon(name: String, vararg paths: String, strokeWidth: Float = 2f): ImageVector =
    strokeIcon(name, arrayOf(*paths), strokeWidth)

/**
 * Same as the vararg form, for paths already in an array. The stroke is drawn black with round
 * caps and joins; Icon's tint recolours it.
 */
@JvmName("strokeIconOf")
fun strokeIcon(name: String, paths: Array<String>, strokeWidth: Float): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        paths.forEach {
            addPath(
                addPathNodes(it),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = strokeWidth,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
