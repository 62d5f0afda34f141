/*
 * Drives the assistant screen through MainActivity against both the backend and the FakeRouter.
 * While the screen is open, the test adds a router through the harness and waits for the security
 * summary. It then edits the router's telnet row and enters the screen again to see the check run
 * anew, sends a suggestion and a typed message, and finally stops the backend to see a send fail.
 * show() polls for text, and texts() reads every text in the unmerged tree so the order can be
 * checked.
 */
package com.obvotec.mikrotikmanager.ui.alerts

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.AppHarness
import com.obvotec.mikrotikmanager.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * J15 Assistant, opened from Customers' "Describe it", against both stand-ins. It starts with no
 * router; one is added and selected while the screen is open.
 */
@RunWith(AndroidJUnit4::class)
class AssistantJobsTest {
    private val harness = AppHarness()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun securityReportAndChat() {
        openAssistant()
        show("No router selected")

        // No navigation happens here, so the open screen has to pick up the new router by itself.
        runBlocking { harness.addRouter() }
        show("Security check · edge-router")
        // The count of critical findings, which drops to 2 once telnet is off.
        show("3 Critical")
        val telnet = "telnet is enabled on port 23 for any address"
        val www = "www is enabled on port 80 for any address"
        val titles = texts()
        // Telnet's finding must be present and listed above www's. indexOf gives -1 for a missing
        // text: a missing telnet fails the range, and a missing www leaves the range 0 until -1
        // empty.
        assertTrue(titles.indexOf(telnet) in 0 until titles.indexOf(www))

        // The stand-in's telnet is turned off and the check runs again on the next visit.
        harness.router.row("ip/service", "telnet")!!["disabled"] = "true"
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Describe it").performScrollTo().performClick()
        show("2 Critical")
        compose.onAllNodesWithText(telnet).assertCountEquals(0)

        // A suggestion, then a typed message, go out with the report; the replies show as bubbles.
        compose.onNodeWithText("Harden this router").performScrollTo().performClick()
        show("You asked: \"Harden this router\". The report for edge-router", substring = true)
        show("[CRITICAL] No firewall protects the router itself", substring = true)
        compose.onNode(hasSetTextAction()).performTextInput("Is winbox safe?")
        compose.onNodeWithContentDescription("Send").performClick()
        // The reply counts the suggestion and its answer as the 2 earlier messages.
        show("You asked: \"Is winbox safe?\" (after 2 earlier messages)", substring = true)

        // With the backend stopped, the send fails, but the typed message must stay on screen.
        harness.backend.stop()
        compose.onNode(hasSetTextAction()).performTextInput("Still there?")
        compose.onNodeWithContentDescription("Send").performClick()
        show("Can’t reach the server", substring = true)
        compose.onNodeWithText("Still there?").assertExists()
    }

    private fun openAssistant() {
        // Waits for the Customers tab, then opens it and scrolls to Describe it.
        show("Customers")
        compose.onNodeWithText("Customers").performClick()
        compose.onNodeWithText("Describe it").performScrollTo().performClick()
    }

    private fun show(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Every text on screen, top to bottom. */
    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
}
