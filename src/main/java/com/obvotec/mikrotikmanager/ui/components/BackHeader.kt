/*
 * Lays out a sub-screen top bar in one row: a 40dp tappable back box, a weighted text column, then
 * the caller's trailing content. The text column takes whatever width the back box and the
 * trailing slot leave. Long titles and subtitles are therefore cut to one line with an ellipsis
 * and do not push the trailing items off screen.
 */
package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtType

/** Sub-screen header: back button, title with an optional subtitle, and a [trailing] slot. */
@Composable
fun BackHeader(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 8.dp, end = 20.dp, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The semantics block gives the arrow glyph the spoken label "Back". clip comes before
        // clickable so the tap ripple stays inside the 12dp corners.
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onBack)
                .semantics { contentDescription = "Back" },
            contentAlignment = Alignment.Center,
        ) {
            Text("←", color = MtColors.text, fontSize = 20.sp)
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = MtType.h2, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With a null subtitle only the title is shown, so the header is one text line
            // shorter.
            subtitle?.let { Text(it, style = MtType.small, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // The trailing content runs in the RowScope, so it sits after the weighted column at its
        // own natural width.
        trailing()
    }
}
