/*
 * Renders the customers and sites screen from the fixed lists in SitesMock: one card per customer,
 * a bulk-change card, and a team list. Data moves one way, from the mock lists into private
 * composables that only draw it. The only actions are the bulk card's two buttons, which navigate
 * through the Nav passed to SitesScreen. TeamRow picks a colour pair for each role and passes it
 * to RoleTag. The header subtitle counts are fixed text and are not derived from SitesMock.
 */
package com.obvotec.mikrotikmanager.ui.screens.sites

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvotec.mikrotikmanager.data.mock.SiteCustomer
import com.obvotec.mikrotikmanager.data.mock.SitesMock
import com.obvotec.mikrotikmanager.data.mock.TeamMember
import com.obvotec.mikrotikmanager.data.mock.TeamRole
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.Dot
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtListCard
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.Pill
import com.obvotec.mikrotikmanager.ui.components.SpaceBetweenRow
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.navigation.Routes
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts
import com.obvotec.mikrotikmanager.ui.theme.MtType

/**
 * Role-based users: customer cards with site tags + health,
 * bulk config change across routers, team roles (owner/operator/viewer) scoped per customer.
 * All data is mock.
 */
@Composable
fun SitesScreen(nav: Nav) {
    // MtPage takes the header as a slot and lays out the content below it, with 20dp side and
    // bottom padding and a smaller 8dp top gap under the header.
    MtPage(
        header = {
            BackHeader(
                "Customers & sites",
                nav::back,
                "3 customers · 12 routers · 11 healthy",
            ) { Pill("Roles") }
        },
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
    ) {
        // Each customer gets one card, in list order, so an empty customer list shows no cards and
        // the bulk card moves to the top.
        SitesMock.customers.forEach { CustomerCard(it) }
        // The card makes no router change itself; "Pick a template" only opens Routes.Templates
        // and "Describe it" only opens Routes.Assistant.
        BulkChangeCard(onTemplate = { nav.go(Routes.Templates) }, onDescribe = { nav.go(Routes.Assistant) })
        Text("Team", style = MtType.section)
        // MtListCard draws each team member through TeamRow, in list order.
        MtListCard(SitesMock.team) { TeamRow(it) }
    }
}

/**
 * FlowRow belongs to the experimental layout API, so this opt-in is needed for the file to
 * compile.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun CustomerCard(c: SiteCustomer) {
    MtCard(modifier = Modifier.fillMaxWidth(), spacing = 10.dp) {
        SpaceBetweenRow {
            Text(c.name, color = MtColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.display)
            // The status colour comes from the healthy flag, not from the health text, so the two
            // can show different states if the data disagrees.
            Text(c.health, color = if (c.healthy) MtColors.ok else MtColors.danger, fontSize = 12.sp, fontFamily = MtFonts.body)
        }
        // Site chips wrap onto extra lines when they run past the card width, with a 6dp gap both
        // across and between lines.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            c.sites.forEach { site ->
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(MtColors.surfaceRaised)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A chip shows an ok-coloured dot when the site is up and a danger-coloured
                    // dot otherwise.
                    Dot(if (site.up) MtColors.ok else MtColors.danger, size = 6.dp)
                    Text(site.name, color = MtColors.text, fontSize = 12.sp, fontFamily = MtFonts.body)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("${c.routers} routers", style = MtType.small)
            Text("${c.users} hotspot users", style = MtType.small)
            Text(c.plan, style = MtType.small)
        }
    }
}

@Composable
private fun BulkChangeCard(onTemplate: () -> Unit, onDescribe: () -> Unit) {
    MtCard(modifier = Modifier.fillMaxWidth(), spacing = 10.dp) {
        SpaceBetweenRow { Text("Bulk configuration change", color = MtColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.display); Pill("Staged · reversible") }
        Text("Push one firewall rule, a new admin password, or a RouterOS upgrade to every selected router, one at a time, with rollback on failure.", color = MtColors.textSecondary, fontSize = 12.sp, fontFamily = MtFonts.body, lineHeight = 17.4.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons take weight 1f, so they split the row width equally after the 8dp gap.
            CardButton("Pick a template", primary = false, onClick = onTemplate, modifier = Modifier.weight(1f))
            CardButton("Describe it", primary = true, onClick = onDescribe, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun CardButton(text: String, primary: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(10.dp)
    // The clip comes before the background and the clickable, so the fill and the press ripple
    // follow the 10dp rounded corners. A primary button is filled with the accent colour, while a
    // secondary one has only a 1dp border.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .then(if (primary) Modifier.background(MtColors.accent) else Modifier.border(1.dp, MtColors.border, shape))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (primary) MtColors.onAccent else MtColors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.body)
    }
}

@Composable
private fun TeamRow(m: TeamMember) {
    // Each role maps to a (background, foreground) pair, which is destructured here and handed to
    // RoleTag. An Owner, for example, gets an accent tint background with light accent text.
    val (bg, fg) = when (m.role) {
        TeamRole.Owner -> MtColors.accentTint to MtColors.accentLight
        TeamRole.Operator -> MtColors.blueTint to MtColors.blueLight
        TeamRole.Viewer -> MtColors.surfaceRaised to MtColors.textMuted
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 36dp rounded tile shows the member's initial in the accent colour.
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(MtColors.surfaceRaised),
            contentAlignment = Alignment.Center,
        ) { Text(m.initial, color = MtColors.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = MtFonts.display) }
        // The weight lets the name column take all leftover width, which pushes the role tag to
        // the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(m.name, color = MtColors.text, fontSize = 14.sp, fontFamily = MtFonts.body)
            Text(m.scope, color = MtColors.textMuted, fontSize = 11.sp, fontFamily = MtFonts.body)
        }
        RoleTag(m.role.label, bg, fg)
    }
}

@Composable
private fun RoleTag(text: String, bg: Color, fg: Color) {
    // The order clip, then background, then padding puts the padding inside the coloured pill, so
    // the text sits 10dp in from the pill's edges.
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = MtFonts.body,
    )
}
