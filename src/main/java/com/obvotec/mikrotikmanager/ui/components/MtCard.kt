/*
 * Wraps content in a clipped, bordered column. The background, border colour, radius, padding and
 * child spacing are all parameters. Click handling is added only when at least one callback is
 * given.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obvotec.mikrotikmanager.ui.theme.MtColors

/**
 * Bordered surface card stacking its children [spacing] apart. Tappable when [onClick] or
 * [onLongClick] is given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MtCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(16.dp),
    spacing: Dp = 8.dp,
    background: Color = MtColors.surface,
    borderColor: Color = MtColors.border,
    radius: Dp = 14.dp,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    // The click modifier sits between border and padding. The whole card, padding included, is
    // therefore the tap target, and the ripple is clipped to the shape.
    Column(
        modifier
            .clip(shape)
            .background(background)
            .border(1.dp, borderColor, shape)
            .then(
                if (onClick != null || onLongClick != null) {
                    // A card with only onLongClick still takes plain taps, which do nothing
                    // because onClick is null. With neither callback no clickable is added, so the
                    // card has no ripple or click semantics.
                    Modifier.combinedClickable(onLongClick = onLongClick) { onClick?.invoke() }
                } else Modifier,
            )
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}
