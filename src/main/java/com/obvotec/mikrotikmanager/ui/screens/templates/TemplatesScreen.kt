/*
 * Renders the templates page: one card per template from TemplatesMock, a two-column grid of saved
 * script tiles, and a closing note on a muted panel. Which templates have been applied is held
 * only in a remembered snapshot list of names in TemplatesScreen. That list reaches each card as a
 * Boolean plus an add-callback, so it resets when the screen leaves composition. Template icons
 * are built once, lazily, and looked up by name when each card draws.
 */
package com.obvotec.mikrotikmanager.ui.screens.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvotec.mikrotikmanager.data.mock.RouterTemplate
import com.obvotec.mikrotikmanager.data.mock.ScriptShortcut
import com.obvotec.mikrotikmanager.data.mock.TemplateTone
import com.obvotec.mikrotikmanager.data.mock.TemplatesMock
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtEyebrow
import com.obvotec.mikrotikmanager.ui.components.MtIcons
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.SpaceBetweenRow
import com.obvotec.mikrotikmanager.ui.components.strokeIcon
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

/** Stroke icon for each template, keyed by template name. */
private val templateIcons: Map<String, ImageVector> by lazy {
    // associate keys by name, so if two templates share a name the later one's icon wins; the map
    // is filled on first access and reused across recompositions.
    TemplatesMock.templates.associate { it.name to strokeIcon(it.name, arrayOf(it.iconPath), 2f) }
}

@Composable
fun TemplatesScreen(nav: Nav) {
    // A snapshot-state list, so adding a name recomposes every card that reads contains for that
    // name.
    val applied = remember { mutableStateListOf<String>() }
    MtPage(header = {
        BackHeader("Templates", onBack = nav::back, subtitle = "Apply to a fresh router in one tap")
    }, contentPadding = PaddingValues(20.dp, 8.dp, 20.dp, 20.dp)) {
        // The callback adds a name only when absent, so repeated taps on an already applied card
        // leave the list unchanged.
        TemplatesMock.templates.forEach { t ->
            TemplateCard(t, applied.contains(t.name), { if (!applied.contains(t.name)) applied += t.name })
        }
        SpaceBetweenRow(Modifier.padding(top = 4.dp)) {
            MtEyebrow("SAVED SCRIPTS"); OutlineSmallButton("+ new") { }
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked(2) pairs scripts into rows, e.g. five scripts give rows of sizes 2, 2 and 1.
            TemplatesMock.scripts.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { s -> ScriptTile(s, Modifier.weight(1f)) }
                    // An empty weighted Box fills the second slot of a lone last tile, so that
                    // tile keeps half the row width instead of stretching across it.
                    if (row.size == 1) Box(Modifier.weight(1f))
                }
            }
        }
        Text("Templates are versioned .rsc files. Before applying, the app shows the exact diff against the router and takes a backup.",
            color = MtColors.textMuted, fontSize = 12.sp, fontFamily = MtFonts.body, lineHeight = 17.4.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MtColors.surface)
                .border(1.dp, MtColors.border, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 12.dp))
    }
}

@Composable
private fun TemplateCard(t: RouterTemplate, applied: Boolean, onApply: () -> Unit) {
    // Picks the icon background and tint per tone; as an expression this when must cover every
    // TemplateTone, so a new tone needs a branch here.
    val (bg, fg) = when (t.tone) {
        TemplateTone.Green -> MtColors.accentTint to MtColors.ok
        TemplateTone.Blue -> MtColors.blueTint to MtColors.blueLight
        TemplateTone.Purple -> MtColors.purpleTint to MtColors.purple
    }
    MtCard(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(bg), contentAlignment = Alignment.Center) {
                // getValue throws if the name has no entry, which cannot happen for templates
                // drawn from the same list the map was built from.
                Icon(templateIcons.getValue(t.name), null, Modifier.size(20.dp), tint = fg)
            }
            // weight(1f) gives the text column the leftover width, so the Apply button keeps its
            // natural size at the row end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(t.name, color = MtColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
                Text(t.desc, color = MtColors.textSecondary, fontSize = 12.sp, fontFamily = MtFonts.body, lineHeight = 17.4.sp)
                Text(t.meta, color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.body)
            }
            ApplyButton(applied, onApply)
        }
    }
}

@Composable
private fun ApplyButton(applied: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(9.dp)
    // Modifier order matters: clip comes before background and clickable so both follow the
    // rounded shape, and padding comes after clickable so the whole button, padding included, is
    // tappable.
    Row(
        Modifier.height(36.dp).clip(shape)
            .then(if (applied) Modifier.border(1.dp, MtColors.accentBorder, shape).background(MtColors.accentTint) else Modifier.background(MtColors.accent))
            .clickable(onClick = onClick).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        if (applied) Icon(MtIcons.check, null, Modifier.size(14.dp), tint = MtColors.accentLight)
        Text(if (applied) "Applied" else "Apply", color = if (applied) MtColors.accentLight else MtColors.onAccent,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
    }
}

/**
 * Internal rather than private, so other screens in the module can reuse this bordered text
 * button.
 */
@Composable
internal fun OutlineSmallButton(label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier.height(32.dp).clip(shape).border(1.dp, MtColors.border, shape)
            .clickable(onClick = onClick).padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = MtColors.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
    }
}

@Composable
private fun ScriptTile(s: ScriptShortcut, modifier: Modifier = Modifier) {
    // The fixed 64dp height relies on both texts staying single-line; maxLines = 1 with ellipsis
    // truncates long names or commands instead of overflowing the tile.
    Column(
        modifier = modifier.height(64.dp)
            .clip(RoundedCornerShape(14.dp)).background(MtColors.surface)
            .border(1.dp, MtColors.border, RoundedCornerShape(14.dp)).clickable { }.padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
    ) {
        Text(s.name, color = MtColors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = MtFonts.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The command is set in the monospace font so it reads as code beneath the name.
        Text(s.cmd, color = MtColors.textMuted, fontSize = 10.sp, fontFamily = MtFonts.mono,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
