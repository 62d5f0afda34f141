/*
 * Renders the router diagnosis screen: a verdict card with two actions, a list of check rows, two
 * tool buttons and a "Run again" button. DiagnoseScreen owns the only state, ranAgo and
 * reconnecting, both held with rememberSaveable so they survive configuration changes and
 * saved-state restoration. It passes reconnecting and a setter lambda down to VerdictCard. The
 * rows come from DiagnoseMock.checks through MtListCard and CheckRow. Navigation goes through Nav:
 * back from the header, and to Routes.Assistant from the verdict card.
 */
package com.obvotec.mikrotikmanager.ui.screens.diagnose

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvotec.mikrotikmanager.data.mock.DiagnoseCheck
import com.obvotec.mikrotikmanager.data.mock.DiagnoseMock
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.MtIcons
import com.obvotec.mikrotikmanager.ui.components.MtListCard
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.navigation.Routes
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * File-private background color for the verdict card only; its border and label colors come from
 * MtColors.
 */
private val VerdictBg = Color(0xFF1E1415)

@Composable
fun DiagnoseScreen(nav: Nav) {
    // Interpolated into the header subtitle. The "Run again" box replaces it with "ran just now",
    // and nothing shown here changes it after that.
    var ranAgo by rememberSaveable { mutableStateOf("ran 30 s ago") }
    // Starts false and only ever becomes true here. Once set, VerdictCard shows "Reconnecting…"
    // and disables its reconnect button for as long as this saved state lives.
    var reconnecting by rememberSaveable { mutableStateOf(false) }

    MtPage(
        header = {
            BackHeader(
                title = "Diagnose",
                onBack = nav::back,
                subtitle = "Office-HQ · $ranAgo",
            )
        },
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
        spacing = 12.dp,
    ) {
        // State is hoisted: VerdictCard only reads reconnecting and reports taps, and this screen
        // does the write.
        VerdictCard(
            reconnecting = reconnecting,
            onReconnect = { reconnecting = true },
            onAskAssistant = { nav.go(Routes.Assistant) },
        )

        Text("Checks", style = MtType.section)
        // MtListCard decides the card framing. Each DiagnoseCheck is drawn by CheckRow.
        MtListCard(items = DiagnoseMock.checks, row = { check -> CheckRow(check) })

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both buttons take weight(1f), so they split the width left after the 12 dp gap
            // equally. For example, a 320 dp row gives each button (320 − 12) / 2 = 154 dp.
            ToolButton(
                text = "Scan network",
                icon = MtIcons.target,
                modifier = Modifier.weight(1f),
                onClick = { },
            )
            ToolButton(
                text = "Live torch",
                icon = MtIcons.chart,
                modifier = Modifier.weight(1f),
                onClick = { },
            )
        }
        // One shape is used for both clip and border so the outline and the click ripple share the
        // same 12 dp corners. Clipping before clickable keeps the ripple inside the rounded box.
        val runAgainShape = RoundedCornerShape(12.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(runAgainShape)
                .border(1.dp, MtColors.border, runAgainShape)
                .clickable { ranAgo = "ran just now" },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Run again",
                color = MtColors.textMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MtFonts.body,
            )
        }
    }
}

@Composable
private fun VerdictCard(
    reconnecting: Boolean,
    onReconnect: () -> Unit,
    onAskAssistant: () -> Unit,
) {
    // Modifier order matters here. Clip comes first so the background and border follow the 16 dp
    // corners, and padding comes last so it insets only the content, not the tinted background.
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(VerdictBg)
            .border(1.dp, MtColors.dangerBorder, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A letterSpacing of 0.72 sp equals 12 sp × 0.06.
        Text(
            text = "VERDICT",
            color = MtColors.danger,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = MtFonts.body,
            letterSpacing = 0.72.sp,
        )
        Text(
            text = "PPPoE session dropped on the ISP side",
            color = MtColors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = MtFonts.display,
        )
        // A lineHeight of 18.85 sp equals the 13 sp font size × 1.45.
        Text(
            text = "Link is up, gateway is fine, but pppoe-out1 has been disconnected since 14:02 with \u201cPADO timeout\u201d. Users see no internet.",
            color = MtColors.textSecondary,
            fontSize = 13.sp,
            fontFamily = MtFonts.body,
            lineHeight = 18.85.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val buttonShape = RoundedCornerShape(10.dp)
            // Background, label and label color all switch on reconnecting. clickable(enabled =
            // !reconnecting) makes the box ignore taps while reconnecting is true, so onReconnect
            // cannot fire twice.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(buttonShape)
                    .background(if (reconnecting) MtColors.accentTint else MtColors.accent)
                    .clickable(enabled = !reconnecting, onClick = onReconnect),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (reconnecting) "Reconnecting…" else "Reconnect pppoe-out1",
                    color = if (reconnecting) MtColors.accentLight else MtColors.onAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = MtFonts.body,
                )
            }
            // Unlike the reconnect button, this one is always enabled and only calls
            // onAskAssistant.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(buttonShape)
                    .border(1.dp, MtColors.border, buttonShape)
                    .clickable(onClick = onAskAssistant),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Ask assistant",
                    color = MtColors.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = MtFonts.body,
                )
            }
        }
    }
}

/**
 * Draws one check as a status badge, then a title and detail, then an optional timing value at the
 * end.
 */
@Composable
private fun CheckRow(check: DiagnoseCheck) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // check.ok selects both the badge tint and the glyph: a ✓ in the ok color on accentTint,
        // or a ✕ in the danger color on dangerTint.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (check.ok) MtColors.accentTint else MtColors.dangerTint),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (check.ok) "✓" else "✕",
                color = if (check.ok) MtColors.ok else MtColors.danger,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MtFonts.body,
            )
        }
        // weight(1f) gives the text column all width not used by the badge and the timing text,
        // which pushes the timing text to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = check.title, color = MtColors.text, fontSize = 14.sp, fontFamily = MtFonts.body)
            Text(text = check.detail, color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.mono)
        }
        // When ms is empty, no Text is emitted at all. Because spacedBy only adds gaps between
        // children that are present, the row then ends right after the text column with no
        // trailing 12 dp gap.
        if (check.ms.isNotEmpty()) {
            Text(text = check.ms, color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.mono)
        }
    }
}

/**
 * The caller's modifier is applied before the fixed height, clip, background, border and
 * clickable. This lets the caller size the button, as with weight(1f) from the enclosing Row,
 * while the look stays the same.
 */
@Composable
private fun ToolButton(
    text: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier
            .height(56.dp)
            .clip(shape)
            .background(MtColors.surface)
            .border(1.dp, MtColors.border, shape)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null, so accessibility services skip the icon and read only the
        // label text beside it.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MtColors.text)
        Text(
            text = text,
            color = MtColors.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = MtFonts.body,
        )
    }
}
