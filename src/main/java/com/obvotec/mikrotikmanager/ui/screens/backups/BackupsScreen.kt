/*
 * Renders a cloud-backup screen for one router from in-memory sample data. It shows a toggle card
 * for nightly automatic backups, a count and list of saved versions, a colour-coded diff and a
 * note about restoring. BackupsScreen holds the screen state and passes each private helper
 * (InfoChip, VersionRow, DiffBlock) only the data it draws. Going back is done through the
 * supplied Nav.
 */
package com.obvotec.mikrotikmanager.ui.screens.backups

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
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

import com.obvotec.mikrotikmanager.data.mock.BackupVersion
import com.obvotec.mikrotikmanager.data.mock.BackupsMock
import com.obvotec.mikrotikmanager.data.mock.DiffKind
import com.obvotec.mikrotikmanager.data.mock.DiffLine
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtListCard
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.MtSwitch
import com.obvotec.mikrotikmanager.ui.components.SpaceBetweenRow
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType

@Composable
fun BackupsScreen(nav: Nav) {
    // rememberSaveable keeps the toggle's value across configuration changes and process
    // recreation. It starts as true and is changed only by the switch below.
    var auto by rememberSaveable { mutableStateOf(true) }
    // Copies the sample versions once into a snapshot-state list, so the list card and the count
    // chip recompose if entries are added or removed. Because this uses remember and not
    // rememberSaveable, the copy is rebuilt from BackupsMock whenever the screen re-enters
    // composition.
    val versions = remember { BackupsMock.versions.toMutableStateList() }
    MtPage(
        header = {
            BackHeader(
                "Cloud backups",
                { nav.back() },
                "Office-HQ · encrypted on device before upload",
            )
        },
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
        spacing = 12.dp,
    ) {
        MtCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(14.dp), radius = 10.dp) {
            SpaceBetweenRow {
                // weight(1f) gives the text column all width the switch does not need, so long
                // text wraps instead of pushing the switch off the right edge.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Automatic · nightly", color = MtColors.text, fontSize = 14.sp, fontFamily = MtFonts.body)
                    Text(
                        "Last run 03:00 · next 03:00 · retain last 14",
                        color = MtColors.textFade,
                        fontSize = 11.sp,
                        fontFamily = MtFonts.body,
                    )
                }
                // The switch is controlled: it shows auto and writes each new value back, so the
                // state above is the only copy of the setting.
                MtSwitch(
                    checked = auto,
                    onCheckedChange = { auto = it },
                )
            }
        }

        SpaceBetweenRow {
            Text("Versions", color = MtColors.text, style = MtType.section)
            // The count is read from the state list, so a list of 14 entries shows "14 versions"
            // and the chip follows any change to the list.
            InfoChip("${versions.size} versions", MtColors.textMuted, MtColors.surface)
        }

        // MtListCard receives the list and a per-item slot, and each entry is drawn by VersionRow.
        MtListCard(versions) { version -> VersionRow(version) }

        Text("What changed · today vs yesterday", style = MtType.section)
        // The diff comes straight from BackupsMock, not from the versions list, so it does not
        // change when that list does.
        DiffBlock(BackupsMock.diff)

        Text(
            "Restore writes the .rsc back over REST, reboots only if you confirm, and keeps a pre-restore " +
                "snapshot for one-tap rollback.",
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MtColors.surface)
                .border(1.dp, MtColors.border, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = MtColors.textMuted,
            fontSize = 12.sp,
            fontFamily = MtFonts.body,
            lineHeight = 17.4.sp,
        )
    }
}

/**
 * Clipping before background makes the fill follow the 6dp rounded corners, and padding after
 * background keeps the inset inside the coloured area.
 */
@Composable
private fun InfoChip(text: String, color: Color, background: Color) {
    Text(
        text = text,
        color = color,
        fontSize = 11.sp,
        fontFamily = MtFonts.body,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/**
 * Draws one backup entry, with its time and change summary on the left and a Restore pill on the
 * right. The summary turns orange when version.changed is true and stays muted otherwise.
 */
@Composable
private fun VersionRow(version: BackupVersion) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(version.whenText, color = MtColors.text, fontSize = 14.sp, fontFamily = MtFonts.body)
            Text(
                version.change,
                color = if (version.changed) MtColors.orange else MtColors.textMuted,
                fontSize = 11.sp,
                fontFamily = MtFonts.body,
            )
        }
        // Clip comes before clickable so the press ripple stays inside the 9dp rounded shape.
        // Padding comes last so the horizontal inset sits inside the clickable area and the whole
        // 36dp pill responds to a press.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .height(36.dp)
                .clip(RoundedCornerShape(9.dp))
                .border(1.dp, MtColors.border, RoundedCornerShape(9.dp))
                .clickable(onClick = {})
                .padding(horizontal = 12.dp),
        ) {
            Text("Restore", color = MtColors.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
        }
    }
}

/**
 * Builds a single annotated string so the whole diff is one monospaced Text, with each line
 * coloured by its kind. Because the when is used as a value, it must cover every DiffKind, so
 * adding a kind forces a new colour branch.
 */
@Composable
private fun DiffBlock(lines: List<DiffLine>) {
    Text(
        buildAnnotatedString {
            lines.forEachIndexed { index, line ->
                val color = when (line.kind) {
                    DiffKind.Added -> MtColors.ok
                    DiffKind.Removed -> MtColors.danger
                    DiffKind.Context -> MtColors.textMuted
                }
                withStyle(SpanStyle(color = color)) { append(line.text) }
                // A separator is added only between lines, so three lines get two newlines and no
                // empty trailing line. An empty list produces an empty string.
                if (index < lines.lastIndex) append("\n")
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MtColors.bgDeep)
            .border(1.dp, MtColors.divider, RoundedCornerShape(12.dp))
            .padding(12.dp),
        color = MtColors.textMuted,
        fontSize = 11.sp,
        fontFamily = MtFonts.mono,
        lineHeight = 17.6.sp,
    )
}
