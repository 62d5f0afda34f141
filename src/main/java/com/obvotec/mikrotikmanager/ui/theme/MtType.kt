package com.obvotec.mikrotikmanager.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared text styles for the app's type roles. */
object MtType {
    /**
     * 0.96sp spacing is 0.08em at 12sp (0.96 / 12).
     */
    val eyebrow = TextStyle(
        fontFamily = MtFonts.body, fontSize = 12.sp, letterSpacing = 0.96.sp,
        color = MtColors.textMuted,
    )
    val h1 = TextStyle(
        fontFamily = MtFonts.display, fontWeight = FontWeight.Bold, fontSize = 28.sp,
        color = MtColors.text,
    )
    /** Large headline title. */
    val h1Large = TextStyle(
        fontFamily = MtFonts.display, fontWeight = FontWeight.Bold, fontSize = 30.sp,
        lineHeight = 34.sp, color = MtColors.text,
    )
    val h2 = TextStyle(
        fontFamily = MtFonts.display, fontWeight = FontWeight.SemiBold, fontSize = 18.sp,
        color = MtColors.text,
    )
    /**
     * Line height 21sp is 1.5 × the 14sp size; small keeps the same ratio (18 / 12).
     */
    val body = TextStyle(
        fontFamily = MtFonts.body, fontSize = 14.sp, lineHeight = 21.sp,
        color = MtColors.text,
    )
    /**
     * Must stay below body: object properties initialize in order, so copying a not yet
     * initialized body would fail at startup.
     */
    val bodyMuted = body.copy(color = MtColors.textMuted)
    val label = TextStyle(
        fontFamily = MtFonts.body, fontSize = 13.sp, color = MtColors.textMuted,
    )
    val small = TextStyle(
        fontFamily = MtFonts.body, fontSize = 12.sp, lineHeight = 18.sp,
        color = MtColors.textMuted,
    )
    val section = TextStyle(
        fontFamily = MtFonts.body, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
        color = MtColors.textMuted,
    )
    val cardTitle = TextStyle(
        fontFamily = MtFonts.body, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
        color = MtColors.text,
    )
    /**
     * No color, so the text takes the surrounding content color, such as the button's.
     */
    val button = TextStyle(
        fontFamily = MtFonts.body, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
    )
    /** Fine print under notes; callers set the line height with [lineHeight]. */
    val meta = TextStyle(
        fontFamily = MtFonts.body, fontSize = 12.sp, color = MtColors.textMuted,
    )
    val mono = TextStyle(
        fontFamily = MtFonts.mono, fontSize = 14.sp, color = MtColors.text,
    )
    val monoSmall = TextStyle(
        fontFamily = MtFonts.mono, fontSize = 12.sp, color = MtColors.textMuted,
    )
    val monoBig = TextStyle(
        fontFamily = MtFonts.mono, fontWeight = FontWeight.Medium, fontSize = 26.sp,
        color = MtColors.text,
    )

    /** Line height for a font size, at the 1.5 ratio of body and small. */
    fun lineHeight(fontSize: Int): Float = fontSize * 1.5f
}
