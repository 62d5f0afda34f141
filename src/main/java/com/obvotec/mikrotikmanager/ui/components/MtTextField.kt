/*
 * Builds a labelled single-line input from BasicTextField and draws its own box in decorationBox
 * rather than using a Material field. The caller owns the text: value is what is shown, and every
 * edit goes out through onValueChange. One TextStyle drives both the typed text and the
 * placeholder, so mono changes the font of both. isPassword masks the text and forces the password
 * keyboard, overriding keyboardType.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * Single-line field in a bordered box, with an optional [label] above and [error] or [hint]
 * below; a non-null [error] wins over [hint] and turns the border to danger. The box is [height]
 * tall when given, else at least [minHeight].
 */
@Composable
fun MtTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    error: String? = null,
    hint: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    mono: Boolean = false,
    isPassword: Boolean = false,
    height: Dp? = null,
    minHeight: Dp = 52.dp,
) {
    // mono switches between the mono and body font families; the size and colour stay the same.
    val style = TextStyle(
        color = MtColors.text,
        fontSize = 15.sp,
        fontFamily = if (mono) MtFonts.mono else MtFonts.body,
    )
    // The label, the field box and the message below it are stacked 6dp apart, and any that are
    // absent take no space.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        label?.let { Text(it, style = MtType.label) }
        // singleLine stops the field from adding new lines and lets long text scroll sideways.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = style,
            singleLine = true,
            cursorBrush = SolidColor(MtColors.accent),
            keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .then(if (height != null) Modifier.height(height) else Modifier.heightIn(min = minHeight))
                        .clip(fieldShape)
                        .background(MtColors.surface)
                        .border(1.dp, if (error != null) MtColors.dangerBorder else MtColors.border, fieldShape)
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder shows only while value is empty. It is drawn in the box
                    // beneath inner, in the muted colour at 70% opacity.
                    if (value.isEmpty() && placeholder != null) {
                        Text(placeholder, style = style.copy(color = MtColors.textMuted.copy(alpha = 0.7f)))
                    }
                    // inner is the editable text itself; decorationBox has to call it or the field
                    // shows no text.
                    inner()
                }
            },
        )
        // error takes priority over hint. Only null hides it, so an empty string still gives the
        // danger border and an empty error line.
        if (error != null) ErrorText(error) else hint?.let { Text(it, style = MtType.small) }
    }
}
