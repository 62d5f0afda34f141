/*
 * Drives the dashboard through MainActivity under Robolectric and checks what it shows, using
 * small screen-reading helpers on the Compose rule. The helpers read the unmerged semantics tree,
 * so each child text of a merged row is seen on its own. expect and await poll with waitUntil, and
 * on timeout they rethrow as an AssertionError that lists every text on screen. DashboardTest
 * edits, stops and restarts harness.router to drive the interface rows, the chart, the error card
 * and Retry. DashboardNoRouterTest starts with no saved router. In both, the RuleChain sets up the
 * harness before the activity rule launches the app.
 */
package com.obvotec.mikrotikmanager.ui.dashboard

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.AppHarness
import com.obvotec.mikrotikmanager.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The star projection lets these helpers accept the rule whatever scenario type it wraps.
 */
private typealias Compose = AndroidComposeTestRule<*, MainActivity>

/**
 * True once at least one unmerged node has text equal to [text], or containing it when substring
 * is set; matching is case-sensitive.
 */
private fun Compose.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Waits for [condition], failing with [what] and the texts on screen. */
private fun Compose.expect(what: String, millis: Long = 15_000, condition: () -> Boolean) = try {
    // Re-runs condition until it is true or millis pass; the default is 15 s.
    waitUntil(millis, condition)
} catch (e: ComposeTimeoutException) {
    // The dump is taken when the wait gives up, so the message shows the screen as it was at that
    // moment.
    throw AssertionError("Not shown: $what\nOn screen:\n" + texts().joinToString("\n"), e)
}

private fun Compose.await(text: String, substring: Boolean = false) = expect(text) { shows(text, substring) }

/** Every text on screen, in screen order. */
private fun Compose.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** The WAN receive rate ("↓ 1.2 Mbps"), if shown. */
private fun Compose.wanRx(): String? = texts().firstOrNull { it.startsWith("↓ ") && it.endsWith("bps") }

/** The pixels of the band just below the WAN rates, where the chart is drawn. */
private fun Compose.chartPixels(): IntArray {
    // fetchSemanticsNode fails if no node or more than one node has a down-arrow rate ending in
    // bps, so this must run only after a single WAN rate is on screen.
    val rates = onNode(SemanticsMatcher("WAN rate") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("↓ ") && it.text.endsWith("bps") } }, useUnmergedTree = true)
        .fetchSemanticsNode().boundsInWindow
    // The whole decor view is drawn into a window-sized bitmap on the UI thread; DashboardTest
    // runs in NATIVE graphics mode so the drawing yields real pixels.
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    runOnUiThread { view.draw(Canvas(bitmap)) }
    // An 82 dp band converted to whole pixels; at density 2.0 that is 164 rows.
    val height = (82 * density.density).toInt()
    // Copies full-width rows starting at the bottom edge of the rates; getPixels throws if the
    // band runs past the bitmap's bottom.
    return IntArray(view.width * height).also { bitmap.getPixels(it, 0, view.width, 0, rates.bottom.toInt(), view.width, height) }
}

/** An interface row: its name, rates and state. */
private fun Compose.iface(name: String): List<String> = texts().dropWhile { it != name }.take(3)

/** J10: the selected router's live dashboard against the router stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized window
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the chart is drawn
class DashboardTest {
    // withRouter = true means a router is already saved when the app starts, so the dashboard has
    // one to show.
    private val harness = AppHarness(withRouter = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    // The harness is the outer rule, so it is ready before the compose rule launches the activity
    // and is torn down after it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test fun resourcesTrafficInterfacesErrorAndHistory() {
        // ether2 is marked not running before the dashboard loads, which is why its row later
        // reads Down; the !! fails the test if the row is missing.
        harness.router.row("interface", "ether2")!!["running"] = "false"
        compose.onNodeWithText("Dashboard").performClick()
        compose.await("Resources")
        // Each value must show as an exact text node; await fails naming the first one missing.
        listOf("7%", "25%", "3d 04:05:06", "7.16.1 stable", "RB5009UG+S+", "41 °C").forEach { compose.await(it) }

        compose.await("Traffic · ether1")
        // The chart is captured as soon as a rate shows and again after the rate text changes;
        // differing pixels prove the chart redraws with new samples.
        compose.expect("WAN rates") { compose.wanRx() != null }
        val first = compose.wanRx()
        val chart = compose.chartPixels()
        compose.expect("changed WAN rate") { compose.wanRx().let { it != null && it != first } }
        assertFalse("the chart follows the traffic", chart.contentEquals(compose.chartPixels()))

        // Polls until ether1 has a non-zero rate and reads Up; the size check covers the name
        // being among the last three texts on screen.
        compose.expect("ether1 rates") { compose.iface("ether1").let { it.size == 3 && it[1] != "↓ 0  ↑ 0" && it[2] == "Up" } }
        assertEquals(listOf("ether2", "↓ 0  ↑ 0", "Down"), compose.iface("ether2"))
        assertEquals(listOf("wlan1", "↓ 0  ↑ 0", "Disabled"), compose.iface("wlan1"))

        // Stopping the router makes the dashboard show its error card; after restarting it, Retry
        // is tapped to load Resources again.
        harness.router.stop()
        compose.await("Can't reach the router")
        harness.router.start()
        compose.onNodeWithText("Retry").performClick()
        compose.await("Resources")

        // History may sit below the fold, so it is scrolled into view before the tap.
        compose.onNodeWithText("History").performScrollTo().performClick()
        compose.await("Export report (PDF / CSV)")
    }
}

/** J10 with no router saved: the no-router card leads to Routers. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized window
class DashboardNoRouterTest {
    /**
     * With no saved router the dashboard has nothing selected and shows its no-router card.
     */
    private val harness = AppHarness(withRouter = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test fun noRouterCardOpensRouters() {
        compose.onNodeWithText("Dashboard").performClick()
        compose.await("No router selected")
        compose.onNodeWithText("Go to Routers").performClick()
        compose.await("No routers yet")
        assertEquals(true, compose.shows("Add router"))
    }
}
