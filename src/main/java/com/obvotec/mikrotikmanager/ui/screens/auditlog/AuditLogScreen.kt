/*
 * Draws a filterable timeline of audit entries taken from AuditLogMock, with a chip row that
 * narrows the list by who made each change and a per-entry revert toggle. AuditLogScreen holds
 * both pieces of state: the selected chip index, which rememberSaveable keeps across recreation,
 * and the list of reverted entry ids, which plain remember holds. The chip index picks a pair from
 * filters, and that pair's AuditKind filters the entries. Each entry goes to TimelineEntry, which
 * passes its reverted flag and callback on to RevertButton. The color function supplies each
 * kind's dot color.
 */
package com.obvotec.mikrotikmanager.ui.screens.auditlog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvotec.mikrotikmanager.data.mock.AuditEntry
import com.obvotec.mikrotikmanager.data.mock.AuditKind
import com.obvotec.mikrotikmanager.data.mock.AuditLogMock
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.MtIcons
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

/**
 * The "who changed what" timeline. Every entry names who changed it
 * (the assistant, a person, or something outside the app) and lets you
 * filter by who, or revert the change in one tap.
 */
@Composable
fun AuditLogScreen(nav: Nav) {
    // The filter state is an index into filters rather than an AuditKind, so it saves as a plain
    // Int. It must stay within 0..3, or the lookup below throws.
    var filter by rememberSaveable { mutableIntStateOf(0) }
    // Ids of entries that have been reverted.
    val reverted = remember { mutableStateListOf<Int>() }
    // A null kind means show everything; for example, index 2 yields AuditKind.Human.
    val filterKind = filters[filter].second
    // Keyed on filterKind, so the list is filtered again only when the chip changes, not on every
    // recomposition such as one caused by a revert.
    val entries = remember(filterKind) { AuditLogMock.entries.filter { filterKind == null || it.kind == filterKind } }

    MtPage(
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 20.dp),
        spacing = 0.dp,
        header = {
            Column {
                BackHeader(title = "Audit log", subtitle = "Who changed what, where, and when", onBack = nav::back)
                // The chips scroll sideways so all four fit on narrow screens, and the row carries
                // its own 20dp side padding to match the page content padding.
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Selection compares positions, so a tap only stores the index. Reordering
                    // filters would change which chip a saved index points to.
                    filters.forEachIndexed { i, f -> FilterChip(f.first, i == filter) { filter = i } }
                }
            }
        },
    ) {
        // Reverted state is keyed by entry.id, so it persists across filter changes while the
        // screen stays composed. The membership check in onRevert keeps repeated taps from adding
        // an id twice.
        entries.forEach { entry ->
            TimelineEntry(entry, reverted = entry.id in reverted, onRevert = { if (entry.id !in reverted) reverted += entry.id })
        }
    }
}

/**
 * The when covers all three shown kinds, so it needs no else branch.
 */
private fun color(kind: AuditKind) = when (kind) {
    AuditKind.Assistant -> MtColors.accent
    AuditKind.Human -> MtColors.blueLight
    AuditKind.External -> MtColors.orange
}

/**
 * Each pair is a chip label and the kind it selects. Index 0, paired with null, is the "All"
 * default that filter starts at.
 */
private val filters = listOf<Pair<String, AuditKind?>>(
    "All" to null,
    "Assistant" to AuditKind.Assistant,
    "People" to AuditKind.Human,
    "Outside app" to AuditKind.External,
)

/**
 * A 34dp height with a 17dp corner radius gives fully round ends. Clip comes before background so
 * the fill follows the shape, and the label never wraps.
 */
@Composable
private fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(17.dp)
    Box(
        modifier = Modifier
            .height(34.dp)
            .clip(shape)
            .background(if (selected) MtColors.accent else MtColors.surface)
            .border(1.dp, if (selected) MtColors.accent else MtColors.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) MtColors.onAccent else MtColors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = MtFonts.body,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * height(IntrinsicSize.Min) gives the row a definite height equal to its tallest child. Without
 * it, the rail's fillMaxHeight and the line's weight(1f) would have no height to stretch into, and
 * the connector would not reach the bottom of the text.
 */
@Composable
private fun TimelineEntry(entry: AuditEntry, reverted: Boolean, onRevert: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Timeline rail: a colored dot with a connecting line.
        Column(
            modifier = Modifier.width(20.dp).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 10dp dot sits 6dp down, level with the first line of the title.
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(color(entry.kind)),
            )
            // weight(1f) lets the connector take whatever rail height remains below the dot.
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .width(2.dp)
                    .weight(1f)
                    .background(MtColors.divider),
            )
        }

        // The 14dp bottom padding counts toward the row's measured height, so the connector also
        // runs through the gap before the next entry.
        Column(
            modifier = Modifier.weight(1f).padding(bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The title takes the remaining width and may wrap, while the time never wraps. A
                // long title therefore cannot push the time out of view.
                Text(
                    entry.what,
                    modifier = Modifier.weight(1f),
                    color = MtColors.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = MtFonts.body,
                )
                Text(
                    entry.time,
                    color = MtColors.textMuted,
                    fontSize = 11.sp,
                    fontFamily = MtFonts.body,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // The line reads as "who · via · router", with only the who part in the stronger color
            // and weight.
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = MtColors.textSecondary, fontWeight = FontWeight.Medium)) {
                        append(entry.who)
                    }
                    append(" · ${entry.via} · ${entry.router}")
                },
                color = MtColors.textMuted,
                fontSize = 12.sp,
                fontFamily = MtFonts.body,
            )
            Text(entry.cmd, color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.mono)
            // Entries not marked revertable show no control at all.
            if (entry.revertable) RevertButton(reverted, onRevert)
        }
    }
}

/**
 * After a revert, clickable is disabled, so onClick cannot fire again for that entry. The tinted
 * background, accent border and check icon mark the finished state, and nothing here undoes it.
 */
@Composable
private fun RevertButton(reverted: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier
            .height(32.dp)
            .clip(shape)
            .border(1.dp, if (reverted) MtColors.accentBorder else MtColors.border, shape)
            .background(if (reverted) MtColors.accentTint else Color.Transparent)
            .clickable(enabled = !reverted, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (reverted) {
            Icon(MtIcons.check, null, Modifier.size(14.dp), tint = MtColors.accentLight)
        }
        Text(
            if (reverted) "Reverted" else "Revert",
            color = if (reverted) MtColors.accentLight else MtColors.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = MtFonts.body,
        )
    }
}
