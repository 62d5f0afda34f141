/*
 * Renders the pricing plans page along with an optional sign-out link. PlansScreen turns the auth
 * repository's session flow into a visibility flag and builds a sign-out callback only while a
 * session exists. It passes that callback, which may be null, to PlansContent. PlansContent puts
 * the link in the header's trailing slot and hands the page body to PlansList. PlanCard draws a
 * single offer, with its colours chosen by colorsFor from the offer's style. Signing out runs
 * logout in a composition-scoped coroutine and navigates only once logout has returned.
 */
package com.obvotec.mikrotikmanager.ui.screens.plans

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obvotec.mikrotikmanager.appContainer
import com.obvotec.mikrotikmanager.data.mock.PlanOffer
import com.obvotec.mikrotikmanager.data.mock.PlanStyle
import com.obvotec.mikrotikmanager.data.mock.PlansMock
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.cardShape
import com.obvotec.mikrotikmanager.ui.components.strokeIcon
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtFonts

import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Pricing plans screen. */
@Composable
fun PlansScreen(nav: Nav) {
    val authRepository = appContainer().authRepository
    val scope = rememberCoroutineScope()
    // Show the sign-out control only when a session exists.
    val hasSession = remember(authRepository) { authRepository.session.map { it != null } }
    // With initialValue false, the link stays hidden until the flow's first emission. A signed-in
    // user sees it appear once the session emits a non-null value.
    val showSignOut = hasSession.collectAsStateWithLifecycle(initialValue = false).value
    val onSignOut: (() -> Unit)? = if (showSignOut) {
        // Remembered under scope, authRepository and nav, so the same lambda instance survives
        // recompositions until one of those keys changes.
        remember<() -> Unit>(scope, authRepository, nav) {
            {
                // The coroutine is tied to PlansScreen's composition and is cancelled if the
                // screen leaves it. nav.signOut() runs only after logout() completes, and it is
                // skipped if logout throws.
                scope.launch {
                    authRepository.logout()
                    nav.signOut()
                }
            }
        }
    } else {
        // Null rather than a no-op, so PlansContent leaves the link out entirely.
        null
    }
    // Because of the parameter's default, calling PlansContent without a callback renders a page
    // with no sign-out link.
    PlansContent(nav = nav, onSignOut = onSignOut)
}

@Composable
fun PlansContent(nav: Nav, onSignOut: (() -> Unit)? = null) {
    MtPage(
        header = {
            BackHeader(
                title = "Plans",
                onBack = nav::back,
                subtitle = PlansMock.summary,
                trailing = {
                    if (onSignOut != null) {
                        // Clip comes before clickable so the ripple stays inside the rounded
                        // corners. Padding comes after clickable, so the padded area is part of
                        // the tap target.
                        Text(
                            text = "Sign out",
                            color = MtColors.link,
                            fontFamily = MtFonts.body,
                            fontWeight = FontWeight.Medium,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onSignOut)
                                .padding(horizontal = 8.dp, vertical = 10.dp),
                        )
                    }
                },
            )
        },
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
        spacing = 12.dp,
    ) {
        // Forwards MtPage's content-lambda receiver to PlansList.content.
        PlansList.content(this)
    }
}

/**
 * The when expression has no else branch, so every PlanStyle must be mapped here or the code does
 * not compile.
 */
private fun colorsFor(style: PlanStyle): PlanColors = when (style) {
    PlanStyle.Current ->
        PlanColors(
            bg = MtColors.surface, border = MtColors.border,
            btnBg = Color.Transparent, btnBorder = MtColors.border, btnFg = MtColors.textMuted,
        )
    // This is the only style with a filled accent button and a transparent button border.
    PlanStyle.Recommended ->
        PlanColors(
            bg = MtColors.accentTint, border = MtColors.accent,
            btnBg = MtColors.accent, btnBorder = Color.Transparent, btnFg = MtColors.onAccent,
        )
    PlanStyle.Contact ->
        PlanColors(
            bg = MtColors.surface, border = MtColors.border,
            btnBg = Color.Transparent, btnBorder = MtColors.border, btnFg = MtColors.text,
        )
}

@Composable
internal fun PlanCard(offer: PlanOffer) {
    val c = colorsFor(offer.style)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(c.bg)
            .border(1.dp, c.border, cardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The name (18sp) and price (14sp) differ in size. alignByBaseline lines up their text
        // baselines rather than their tops.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                offer.name,
                color = MtColors.text,
                fontFamily = MtFonts.display,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                modifier = Modifier.alignByBaseline(),
            )
            Text(
                offer.price,
                color = MtColors.textSecondary,
                fontFamily = MtFonts.mono,
                fontSize = 14.sp,
                modifier = Modifier.alignByBaseline(),
            )
        }
        Text(offer.audience, color = MtColors.textMuted, fontFamily = MtFonts.body, fontSize = 12.sp)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each feature string gets one row. An empty features list leaves this column with no
            // children.
            offer.features.forEach { f ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The null content description marks the icon as decorative, since the text
                    // beside it carries the meaning.
                    Icon(FeatureCheck, contentDescription = null, tint = MtColors.ok, modifier = Modifier.size(14.dp))
                    Text(f, color = MtColors.text, fontFamily = MtFonts.body, fontSize = 13.sp)
                }
            }
        }
        val btnShape = RoundedCornerShape(10.dp)
        // For the Current style the button is disabled, so it shows no ripple and takes no clicks.
        // Its muted colours from colorsFor mark that state.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(btnShape)
                .background(c.btnBg)
                .border(1.dp, c.btnBorder, btnShape)
                .clickable(enabled = offer.style != PlanStyle.Current, onClick = {}),
            contentAlignment = Alignment.Center,
        ) {
            Text(offer.cta, color = c.btnFg, fontFamily = MtFonts.body, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        }
    }
}

/** Check-mark glyph shown next to each plan feature. */
private val FeatureCheck: ImageVector = strokeIcon("feature_check", arrayOf("M5 12l5 5L20 7"), 2.5f)
