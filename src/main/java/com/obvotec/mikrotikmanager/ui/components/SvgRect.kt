package com.obvotec.mikrotikmanager.ui.components

/** SVG path data for a rectangle at [x],[y] of [w] by [h] with corners rounded by [r]. */
fun svgRect(x: Float, y: Float, w: Float, h: Float, r: Float): String =
    "M${x + r} ${y}H${x + w - r}A$r $r 0 0 1 ${x + w} ${y + r}V${y + h - r}" +
        "A$r $r 0 0 1 ${x + w - r} ${y + h}H${x + r}A$r $r 0 0 1 $x ${y + h - r}V${y + r}" +
        "A$r $r 0 0 1 ${x + r} ${y}Z"
