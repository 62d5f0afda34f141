/*
 * Covers the Routers list and the router form: listing, search, pull-to-refresh, picking,
 * long-press edit and delete, and the form's checks, Test and Save over HTTP and over HTTPS. Tests
 * drive MainActivity, then confirm what was stored by reading harness.container's routerRepository
 * and routerConnections. expect polls for 10 s and, on timeout, fails with each text node's values
 * joined by " | ". field(i) picks text fields by screen order, so it relies on the form's field
 * order.
 */
package com.obvotec.mikrotikmanager.ui.routers

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.AppHarness
import com.obvotec.mikrotikmanager.MainActivity
import com.obvotec.mikrotikmanager.data.NewRouter
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.router.FakeRouter

/**
 * The star projection lets these helpers accept the rule whatever scenario type it wraps.
 */
private typealias Compose = AndroidComposeTestRule<*, MainActivity>

/**
 * Searches the merged tree, where a clickable card carries its child texts, so a match on any one
 * of them finds the card.
 */
private fun Compose.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/** Waits for [condition], failing with [what] and the texts on screen. */
private fun Compose.expect(what: String, condition: () -> Boolean) = try {
    waitUntil(10_000, condition)
} catch (e: ComposeTimeoutException) {
    // Each node's texts are joined with " | ", so a merged card takes one line of the dump.
    val texts = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].joinToString(" | ") }
    throw AssertionError("Not shown: $what\nOn screen:\n" + texts.joinToString("\n"), e)
}

private fun Compose.await(text: String, substring: Boolean = false) = expect(text) { shows(text, substring) }

/** The card of the router listed under [host] ("host:port"), holding the given state text. */
private fun Compose.awaitCard(host: String, state: String) =
    expect("$host $state") { onAllNodes(hasText(host, substring = true) and hasText(state)).fetchSemanticsNodes().isNotEmpty() }

/** The form's text fields in screen order (router form: name, host, port, local address, username, password). */
private fun Compose.field(index: Int): SemanticsNodeInteraction = onAllNodes(hasSetTextAction())[index]

/**
 * EditableText is the field's current content; fetchSemanticsNode fails if the field is gone.
 */
private fun SemanticsNodeInteraction.text() = fetchSemanticsNode().config[SemanticsProperties.EditableText].text

/** J7 and J9: the saved routers, searching, refreshing, picking, editing and deleting one. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized window
class RoutersListTest {
    private val harness = AppHarness(withRouter = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * A second router server, apart from the harness one; it is started inside the test and
     * stopped after it, even on failure.
     */
    private val branch = FakeRouter()

    @After fun stopBranch() = branch.stop()

    /**
     * Cards show host:port, and this is the harness router's.
     */
    private val office get() = "${harness.router.host}:${harness.router.port}"

    @Test fun listSearchRefreshPickAndLinks() {
        compose.awaitCard(office, "Online")
        branch.start()
        runBlocking {
            // Added straight through the repository, so it shows in the list without having been
            // probed.
            harness.container.routerRepository.add(NewRouter("Branch", branch.host, branch.port, branch.username, branch.password, useHttps = false, trustSelfSigned = false))
        }
        val branchHost = "${branch.host}:${branch.port}"
        compose.awaitCard(branchHost, "Offline") // saved, not probed yet

        // On the list screen the first text field is the search box.
        compose.field(0).performTextReplacement("bran")
        compose.await(branchHost, substring = true)
        // Searching bran must hide the office card; searching the office's host:port must hide the
        // branch.
        compose.expect("only the branch") { !compose.shows(office, substring = true) }
        compose.field(0).performTextReplacement(office)
        compose.await(office, substring = true)
        compose.expect("only the office") { !compose.shows(branchHost, substring = true) }
        // Clears the search so both cards show again.
        compose.field(0).performTextReplacement("")

        harness.router.stop()
        // With the office down, a swipe down on the list (the node that scrolls to an index)
        // refreshes it, so the office turns Offline and the branch Online.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(startY = top + 10f, endY = bottom) }
        compose.awaitCard(office, "Offline")
        compose.awaitCard(branchHost, "Online")

        // Tapping a card selects that router and opens its dashboard.
        compose.onNodeWithText(branchHost, substring = true).performClick()
        compose.await("Branch") // the dashboard's router chip
        assertEquals("Branch", harness.container.routerConnections.selected.value?.name)

        compose.onNodeWithText("Routers").performClick()
        compose.await(office, substring = true)
        compose.onNodeWithContentDescription("Activity").performClick()
        compose.await("Audit log")
        // The back press is dispatched on the UI thread, which the dispatcher needs.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Firewall").performClick()
        compose.await("NAT")
    }

    @Test fun longPressEditsThenDeletes() {
        // Set because the harness saved a router.
        val id = harness.routerId!!
        compose.await(office, substring = true)
        compose.onNodeWithText(office, substring = true).performTouchInput { longClick() }
        compose.await("Edit router")
        // The edit form fills in after loading, so the name is polled before other fields are
        // read.
        compose.waitUntil(5_000) { compose.field(0).text() == "Office-HQ" }
        assertEquals(harness.router.host, compose.field(1).text())
        // The password field opens empty; after saving, the stored password must be unchanged.
        assertEquals("", compose.field(5).text())

        compose.field(0).performTextReplacement("Office-Main")
        compose.onNodeWithText("Save changes").performClick()
        compose.await(office, substring = true)
        runBlocking {
            assertEquals("Office-Main", harness.container.routerRepository.settings(id)!!.name)
            assertEquals(harness.router.password, harness.container.routerRepository.password(id))
        }

        compose.onNodeWithText(office, substring = true).performTouchInput { longClick() }
        compose.await("Edit router")
        compose.onNodeWithText("Delete router").performScrollTo().performClick()
        compose.await("Delete Office-Main?")
        // Matching is exact, so Delete router does not also match Delete.
        compose.onNodeWithText("Delete").performClick()
        compose.await("No routers yet")
        // After deleting, the repository has no settings for the id.
        runBlocking { assertEquals(null, harness.container.routerRepository.settings(id)) }
    }
}

/** J8: the router form's checks, Test and Save, over HTTP and over HTTPS with a self-signed certificate. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized window
class AddRouterTest {
    /**
     * No router is saved, and the harness router is started inside each test.
     */
    private val harness = AppHarness(withRouter = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private fun openForm() {
        compose.await("No routers yet")
        compose.onNodeWithText("Add router").performClick()
        compose.await("Save router")
    }

    /**
     * Field 3, the local address, is left as it is here.
     */
    private fun fill(name: String, host: String, port: String, password: String) {
        compose.field(0).performTextReplacement(name)
        compose.field(1).performTextReplacement(host)
        compose.field(2).performTextReplacement(port)
        compose.field(4).performTextReplacement(harness.router.username)
        compose.field(5).performTextReplacement(password)
    }

    @Test fun checksTestsAndSaves() {
        val router = harness.router.start()
        openForm()
        // An empty name, a scheme in the host and port 70000, above 65535, each give their own
        // message on Save.
        fill("", "http://${router.host}", "70000", router.password)
        compose.onNodeWithText("Save router").performClick()
        compose.await("Name is required")
        compose.await("Enter just the host or IP, without http:// or a path")
        compose.await("Use 1–65535")

        compose.onNodeWithText("Use HTTPS").performScrollTo().performClick()
        fill("Office-HQ", router.host, router.port.toString(), "wrong")
        // With the wrong password, Test reports bad credentials.
        compose.onNodeWithText("Test").performClick()
        compose.await("Wrong username or password.")

        // Binds port 0 to get a free port, then closes it, so nothing listens there.
        val deadPort = ServerSocket(0).use { it.localPort }
        // The local address points at that dead port; Test must still connect, and its message
        // names the public address as the route.
        compose.field(3).performTextReplacement("${router.host}:$deadPort")
        compose.field(5).performTextReplacement(router.password)
        compose.onNodeWithText("Test").performClick()
        compose.await("Connected · RB5009UG+S+ · RouterOS 7.16.1 · via public address", substring = true)

        compose.onNodeWithText("Save router").performClick()
        // After Save, the card shows the board name found by the probe.
        compose.awaitCard("${router.host}:${router.port}", "RB5009UG+S+")
    }

    @Test fun selfSignedRouterSavedWithTrustIsPinned() {
        val router = harness.router.start(https = true)
        openForm()
        fill("Edge", router.host, router.port.toString(), router.password)
        compose.onNodeWithText("Trust self-signed certificate").performScrollTo().performClick()
        compose.onNodeWithText("Test").performClick()
        compose.await("Connected · RB5009UG+S+ · RouterOS 7.16.1")
        compose.onNodeWithText("Save router").performClick()
        compose.await("${router.host}:${router.port}", substring = true)

        // The SHA-256 of the server certificate's encoded bytes, as hex via okio.
        val expected = router.certificate.certificate.encoded.toByteString().sha256().hex()
        val pinned = runBlocking {
            val repo = harness.container.routerRepository
            // single() fails unless exactly one router is saved.
            repo.settings(repo.routers.first().single().id)!!.pinnedCertSha256
        }
        assertEquals(expected, pinned)
    }
}
