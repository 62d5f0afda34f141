/*
 * Exercises the Users, Firewall and Tools tabs against harness.router, checking both what the app
 * shows and what ends up in the router's tables. The test reads and edits those tables from its
 * own thread while the app works, so its accesses go through onRouter, which synchronizes on the
 * router object. waitForRouter polls that state for up to 30 s and idles Compose between tries so
 * the app's work on the main thread can go on. Failures are staged by removing a row just before
 * the app acts on it. showsColor draws the window to a bitmap to read the router chip's live dot.
 */
package com.obvotec.mikrotikmanager.ui.routerops

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.AppHarness
import com.obvotec.mikrotikmanager.MainActivity
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The concrete rule type gives these helpers compose.activity for drawing the window.
 */
private typealias Compose = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Polls for up to 30 s until any merged-tree node matches.
 */
private fun Compose.waitFor(matcher: SemanticsMatcher) =
    waitUntil(30_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

private fun Compose.waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

private fun Compose.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

/** Waits on Routers until the start-up probe found the router online, then taps [tab] in the bottom bar. */
private fun Compose.openTab(tab: String) {
    waitForText("Online")
    // onLast takes the last match in tree order, which the bottom-bar tab is expected to be when
    // the label also shows elsewhere.
    onAllNodes(hasText(tab)).onLast().performClick()
}

/**
 * Matching only inside a dialog keeps the confirm button apart from the screen button with the
 * same text, such as Disconnect.
 */
private fun Compose.confirm(button: String) =
    onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()

/** Whether any pixel of [node] on the drawn window is [argb] (the router chip's live dot). */
private fun Compose.showsColor(node: SemanticsNodeInteraction, argb: Int): Boolean {
    // Idles first so the latest recomposition is drawn.
    waitForIdle()
    val bounds = node.fetchSemanticsNode().boundsInWindow
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    activity.runOnUiThread { view.draw(Canvas(bitmap)) }
    // Scans every whole pixel of the node's truncated bounds for an exact ARGB match, so blended
    // edge pixels do not count.
    return (bounds.left.toInt() until bounds.right.toInt()).any { x ->
        (bounds.top.toInt() until bounds.bottom.toInt()).any { y -> bitmap.getPixel(x, y) == argb }
    }
}

/** J11, J12, J13 and J16 through MainActivity against the router stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RouterOpsJobsTest {
    private val harness = AppHarness(withRouter = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * A getter, so each use reads harness.router afresh.
     */
    private val router get() = harness.router

    private fun <T> onRouter(block: () -> T): T = synchronized(router) { block() }

    /** Waits until [done] holds on the stand-in, letting the app's main thread run meanwhile. */
    private fun waitForRouter(done: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); onRouter(done) }

    /**
     * getValue throws if the router has no table at this path.
     */
    private fun table(path: String) = router.tables.getValue(path)

    /**
     * The !! fails the test if there is no such file row.
     */
    private fun row(file: String) = router.row("file", file)!!

    @Test
    fun usersListSessionsAndDisconnectAfterConfirming() {
        compose.openTab("Users")
        compose.waitForText("guest1")
        compose.onNodeWithText("10.5.50.11 · 5.0 MB").assertExists()

        compose.onNodeWithText("PPP").performClick()
        compose.waitForText("client-b")
        // The PPP tab hides hotspot sessions such as guest1.
        assertFalse(compose.shows("guest1"))
        // Both PPP sessions carry a Disconnect button.
        compose.onAllNodes(hasText("Disconnect")).fetchSemanticsNodes().let { assertEquals(2, it.size) }

        compose.onAllNodes(hasText("Disconnect"))[0].performClick()
        compose.onNodeWithText("Disconnect client-a?").assertExists()
        compose.confirm("Disconnect")
        // The session must leave ppp/active on the router before the test waits for it to leave
        // the list.
        waitForRouter { table("ppp/active").none { it["name"] == "client-a" } }
        compose.waitUntil(30_000) { !compose.shows("client-a") }
        assertTrue(compose.shows("client-b"))

        // The session ends on the router before the app's disconnect arrives: the router refuses it.
        onRouter { table("ppp/active").removeIf { it["name"] == "client-b" } }
        // Only client-b is left, so exactly one Disconnect matches.
        compose.onNodeWithText("Disconnect").performClick()
        compose.confirm("Disconnect")
        // The refusal names the session, and its row stays listed.
        compose.waitForText("Couldn't disconnect client-b.", substring = true)
        compose.onNodeWithText("client-b").assertExists()
    }

    @Test
    fun hotspotOpensFromUsersWithPackagesVoucherAndCodes() {
        compose.openTab("Users")
        compose.waitForText("Vouchers")
        compose.onNodeWithText("Vouchers").performClick()
        compose.waitForText("Packages and vouchers")
        listOf("1 hour", "1 day", "1 week", "Voucher · 1 day · 5 GB", "7K4M-2XQ9", "1 codes")
            .forEach { compose.onNodeWithText(it).assertExists() }

        // Adding a package names it after the three listed ones, giving Package 4.
        compose.onNodeWithText("+ Package").performClick()
        compose.waitForText("Package 4")
    }

    @Test
    fun firewallTogglesRulesAndMakesLeasesStatic() {
        compose.openTab("Firewall")
        compose.waitForText("drop all not from LAN")
        // These cell texts can repeat across rules, so each only needs to match at least one node.
        listOf("0", "input", "accept", "state=established,related", "passthrough", "dynamic", "in-interface-list=!LAN")
            .forEach { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().let { n -> assertTrue(it, n.isNotEmpty()) } }
        // Rule checkboxes in list order; box i is taken to be rule i of ip/firewall/filter.
        val boxes = compose.onAllNodes(isToggleable())
        // This holds rule 0's own row map, so the app's writes show up as changes to it.
        val first = table("ip/firewall/filter")[0]

        boxes[0].performClick()
        // Unchecking writes disabled=true to the rule, and checking again writes false.
        waitForRouter { first["disabled"] == "true" }
        boxes[0].assertIsOff().performClick()
        waitForRouter { first["disabled"] == "false" }
        // Rule 1's box is shown disabled, so it cannot be toggled.
        boxes[1].assertIsNotEnabled()

        // Rule 2 was deleted on the router meanwhile: enabling it is refused and the box goes back.
        onRouter { table("ip/firewall/filter").removeAt(2) }
        // Index 2 is gone from the router while the app still lists it, so enabling fails, the
        // message names rule 2, and the box stays off.
        boxes[2].performScrollTo().performClick()
        compose.waitForText("Couldn't enable rule 2.", substring = true)
        boxes[2].assertIsOff()

        compose.onNodeWithText("NAT").performClick()
        compose.waitForText("masquerade")
        compose.onNodeWithText("dst-nat").assertExists()
        compose.onNodeWithText("out-interface-list=WAN").assertExists()

        compose.onNodeWithText("DHCP").performClick()
        compose.waitForText("laptop")
        compose.onNodeWithText("printer").assertExists()
        // After Make static the laptop lease reads static on screen, and on the router its dynamic
        // field is false.
        compose.onNodeWithText("Make static").performClick()
        compose.waitForText("AA:BB:CC:00:00:10 · static")
        assertEquals("false", onRouter { table("ip/dhcp-server/lease").first { it["host-name"] == "laptop" }["dynamic"] })
    }

    @Test
    fun toolsTerminalBackupsAndReboot() {
        // Fixes the file times: one on a fixed date and one yesterday relative to today, so both
        // the date form and the Yesterday form show.
        onRouter {
            row("nightly.backup")["creation-time"] = "2025-01-10 03:00:00"
            row("export.rsc")["creation-time"] = "${LocalDate.now().minusDays(1)} 12:30:00"
        }
        compose.openTab("Tools")
        // The Tools tab has a single text field, the command line.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("/ip/address/print")
        compose.onNodeWithContentDescription("Run command").performClick()
        // The output echoes the prompt with the router's identity and the command, then the
        // router's reply.
        compose.waitForText("[admin@Office-HQ] > /ip/address/print\n0 address=192.168.88.1/24", substring = true)

        // A remove command asks for confirmation; Cancel must leave no echo on screen and keep the
        // single ip/address row.
        field.performTextReplacement("/ip/address/remove 0")
        compose.onNodeWithContentDescription("Run command").performClick()
        compose.waitForText("Run this command?")
        compose.confirm("Cancel")
        // Idles so any command that had been sent would have shown before the absence is checked.
        compose.waitForIdle()
        assertFalse(compose.shows("> /ip/address/remove", substring = true))
        assertEquals(1, onRouter { table("ip/address").size })

        field.performTextReplacement("/ip/nothing/print")
        compose.onNodeWithContentDescription("Run command").performClick()
        // An unknown path gives an error line right after the echo.
        compose.waitForText("> /ip/nothing/print\nerror: ", substring = true)

        // Backups: .rsc and .backup files, newest first, with age and size.
        compose.waitForText("export.rsc")
        // Yesterday's file shows Yesterday with the time; the older one shows only its date.
        compose.onNodeWithText("Yesterday 12:30 · 8.9 KB").assertExists()
        compose.onNodeWithText("2025-01-10 · 47.1 KB").assertExists()
        // A smaller root y means higher on screen, so newer files come first.
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("export.rsc") < top("nightly.backup"))

        compose.onNodeWithText("Create backup").performScrollTo().performClick()
        // Create backup adds a third file, and the last row in the table is taken as the new one.
        waitForRouter { table("file").size == 3 }
        val created = onRouter { table("file").last()["name"] }!!
        // The name starts with the router identity and ends in .backup; the middle part is not
        // checked.
        assertTrue(created, created.startsWith("Office-HQ-") && created.endsWith(".backup"))
        compose.waitForText(created)
        assertTrue(top(created) < top("export.rsc"))

        val chip = compose.onNodeWithText("Office-HQ")
        // The chip shows the ok colour while the router is up; after Reboot, router.rebooting is
        // set and no ok pixel remains on the chip.
        assertTrue(compose.showsColor(chip, MtColors.ok.toArgb()))
        compose.onNodeWithText("Reboot router").performScrollTo().performClick()
        compose.confirm("Reboot")
        compose.waitForText("Reboot command sent", substring = true)
        assertTrue(router.rebooting)
        assertFalse(compose.showsColor(chip, MtColors.ok.toArgb()))
    }
}

/** With no router saved, a router tab shows the no-router card. */
@RunWith(AndroidJUnit4::class)
class NoRouterJobsTest {
    private val harness = AppHarness()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun usersWithoutRouterShowsNoRouterCard() {
        // With no router there is no Online to wait for, so the test idles before tapping, in
        // place of openTab.
        compose.waitForIdle()
        // As in openTab, the last Users match is tapped.
        compose.onAllNodes(hasText("Users")).onLast().performClick()
        compose.waitForText("No router selected")
        compose.onNodeWithText("Go to Routers").assertExists()
    }
}
