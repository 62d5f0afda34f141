package com.obvotec.mikrotikmanager.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared text styles for the app's type roles. */
object MtType {
    /**
     * 0.96sp spacing is 0.08em at 12sp (0.96 / 12).
     */
    val Eyebrow = TextStyle(
        fontFamily = MtFonts.Body, fontSize = 12.sp, letterSpacing = 0.96.sp,
        color = MtColors.TextMuted,
    )
    val H1 = TextStyle(
        fontFamily = MtFonts.Display, fontWeight = FontWeight.Bold, fontSize = 28.sp,
        color = MtColors.Text,
    )
    /** Large headline title. */
    val H1Large = TextStyle(
        fontFamily = MtFonts.Display, fontWeight = FontWeight.Bold, fontSize = 30.sp,
        lineHeight = 34.sp, color = MtColors.Text,
    )
    val H2 = TextStyle(
        fontFamily = MtFonts.Display, fontWeight = FontWeight.SemiBold, fontSize = 18.sp,
        color = MtColors.Text,
    )
    /**
     * Line height 21sp is 1.5 × the 14sp size; Small keeps the same ratio (18 / 12).
     */
    val Body = TextStyle(
        fontFamily = MtFonts.Body, fontSize = 14.sp, lineHeight = 21.sp,
        color = MtColors.Text,
    )
    /**
     * Must stay below Body: object properties initialize in order, so copying a not yet
     * initialized Body would fail at startup.
     */
    val BodyMuted = Body.copy(color = MtColors.TextMuted)
    val Label = TextStyle(
        fontFamily = MtFonts.Body, fontSize = 13.sp, color = MtColors.TextMuted,
    )
    val Small = TextStyle(
        fontFamily = MtFonts.Body, fontSize = 12.sp, lineHeight = 18.sp,
        color = MtColors.TextMuted,
    )
    val Section = TextStyle(
        fontFamily = MtFonts.Body, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
        color = MtColors.TextMuted,
    )
    val CardTitle = TextStyle(
        fontFamily = MtFonts.Body, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
        color = MtColors.Text,
    )
    /**
     * No color, so the text takes the surrounding content color, such as the button's.
     */
    val Button = TextStyle(
        fontFamily = MtFonts.Body, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
    )
    val Mono = TextStyle(
        fontFamily = MtFonts.Mono, fontSize = 14.sp, color = MtColors.Text,
    )
    val MonoSmall = TextStyle(
        fontFamily = MtFonts.Mono, fontSize = 12.sp, color = MtColors.TextMuted,
    )
    val MonoBig = TextStyle(
        fontFamily = MtFonts.Mono, fontWeight = FontWeight.Medium, fontSize = 26.sp,
        color = MtColors.Text,
    )
}
