/*
 * Walks the alerts flow through MainActivity: it opens the bell, picks interfaces, installs the
 * monitor, reads events, changes channels, sends a test and stops the alerts. Between UI steps it
 * checks both sides: the router rows named MONITOR_NAME under system/script and system/scheduler,
 * and the backend's hook list read through authApi. Webhook calls are made directly with OkHttp as
 * the router would make them, and reopen() leaves the screen and enters it again so newly stored
 * events load. The harness is the outer rule, so it is set up before the activity starts and torn
 * down after it.
 */
package com.obvotec.mikrotikmanager.ui.alerts

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.AppHarness
import com.obvotec.mikrotikmanager.MainActivity
import com.obvotec.mikrotikmanager.data.alerts.MONITOR_NAME
import com.obvotec.mikrotikmanager.data.remote.AlertHook
import com.obvotec.mikrotikmanager.data.remote.ApiResult
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** J14 Alerts, from the Routers screen's bell, against the backend and router stand-ins. */
@RunWith(AndroidJUnit4::class)
class AlertsJobsTest {
    /**
     * withRouter = true starts the test with a saved router, which the alerts screen opens for.
     */
    private val harness = AppHarness(withRouter = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun watchInstallReportChannelsTestAndStop() {
        openAlerts()
        show("Alerts are not set up for Office-HQ")

        // Watch: the enabled interfaces, the tunnel and the first ethernet port preselected.
        compose.onNodeWithText("Watch").performClick()
        show("wg0")
        // wlan1 must not be offered as a row at all.
        compose.onAllNodesWithText("wlan1").assertCountEquals(0)
        switch("wg0").assertIsOn()
        switch("ether1").assertIsOn()
        switch("ether2").assertIsOff()
        switch("bridge").assertIsOff()
        // With nothing selected the install button is disabled (its message in the view model is a fallback).
        compose.onNodeWithText("ether1").performClick()
        compose.onNodeWithText("wg0").performClick()
        // Both preselected rows have just been switched off, which leaves nothing selected.
        compose.onNodeWithText("Turn on alerts").assertIsNotEnabled()

        // Selects wg0 again, then ether2, so the install should watch exactly those two.
        compose.onNodeWithText("wg0").performClick()
        compose.onNodeWithText("ether2").performClick()
        compose.onNodeWithText("Turn on alerts").performScrollTo().performClick()
        // The instructions show the URL with literal <server> and <secret> placeholders rather
        // than the real values.
        show("https://<server>/api/v1/hook/<secret>", substring = true)
        compose.onNodeWithText("Install").performClick()
        // Install is done only once the router has the scheduler and the backend has a hook; until
        // keeps the UI idling between checks.
        until { router("system/scheduler") != null && hook() != null }
        val source = router("system/script")!!["source"]!!
        // The script's watch map pairs each selected name with its kind: wg0 as tunnel and ether2
        // as interface.
        assertTrue(":local watch {\"wg0\"=\"tunnel\";\"ether2\"=\"interface\"}" in source)
        assertTrue("the router checks the hook's certificate", "check-certificate=yes" in source && "check-certificate=no" !in source)
        // Pulls the webhook from the script's :local url line; it must be the backend base with
        // /api/v1 removed, followed by /hook/.
        val webhook = Regex(":local url \"([^\"]+)\"").find(source)!!.groupValues[1]
        assertTrue(webhook.startsWith(harness.backend.url.removeSuffix("/api/v1") + "/hook/"))
        assertEquals("Office-HQ", hook()!!.routerName)
        compose.onNodeWithText("Events", substring = true).performClick()
        show("Watching Office-HQ · waiting for the first report")

        // No report for longer than the backend's limit: the monitor stopped reporting; a heartbeat brings it back.
        harness.backend.ageHookReports()
        reopen()
        show("Office-HQ stopped reporting")
        // A heartbeat call, e=hb, must be accepted with 204.
        OkHttpClient().newCall(Request.Builder().url("$webhook?e=hb").build()).execute().use { assertEquals(204, it.code) }
        reopen()
        show("Watching Office-HQ · last report", substring = true)

        // The router reports a link down; the log shows it on the next visit.
        OkHttpClient().newCall(Request.Builder().url("$webhook?e=down&k=interface&t=ether2").build()).execute()
            .use { assertEquals(204, it.code) }
        reopen()
        show("ether2 went down")
        show("Office-HQ · interface")
        show("Sent by SMS and email")
        show("Watching Office-HQ · last report", substring = true)

        compose.onNodeWithText("Channels").performClick()
        show("SMS")
        // On the Channels tab the first switch is SMS and the second is email, as the hook flags
        // checked after each click show.
        compose.onAllNodes(isToggleable())[0].performClick()
        until { hook()?.notifySms == false }
        assertTrue(hook()!!.notifyEmail)
        compose.onNodeWithText("Watch").performClick()
        // With SMS off, the test alert goes out by email only.
        compose.onNodeWithText("Send test").performScrollTo().performClick()
        show("Test alert sent by email.")
        compose.onNodeWithText("Channels").performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        until { hook()?.notifyEmail == false }

        compose.onNodeWithText("Watch").performClick()
        compose.onNodeWithText("Stop alerts").performScrollTo().performClick()
        // The second click confirms the stop.
        compose.onNodeWithText("Stop").performClick()
        show("Alerts for this router are off.")
        // Stopping removes the script, the scheduler and the backend hook.
        assertEquals(null, router("system/script"))
        assertEquals(null, router("system/scheduler"))
        assertEquals(emptyList<AlertHook>(), hooks())
    }

    private fun openAlerts() {
        // The bell is found by its content description; the 30-second wait lets the routers screen
        // load first.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Alerts").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Alerts").performClick()
    }

    /**
     * Going back and opening the bell again makes the screen load fresh state from the backend.
     */
    private fun reopen() {
        compose.onNodeWithContentDescription("Back").performClick()
        openAlerts()
    }

    /** Waits for [done], letting the app's main-thread work run between checks. */
    private fun until(done: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); done() }

    /**
     * Waits up to 30 seconds until at least one node shows the text, matched exactly or as a
     * substring, and fails on timeout.
     */
    private fun show(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The watch switch on the row named [name]. */
    private fun switch(name: String) =
        compose.onNode(isToggleable() and hasAnySibling(hasText(name)), useUnmergedTree = true)

    /**
     * The router row at path named MONITOR_NAME, or null once it is gone.
     */
    private fun router(path: String) = harness.router.row(path, MONITOR_NAME)

    /** The user's hooks as the backend stand-in lists them. */
    private fun hooks(): List<AlertHook> =
        (runBlocking { harness.container.authApi.alertHooks() } as ApiResult.Ok).value

    /**
     * The only hook, or null when there are none or more than one.
     */
    private fun hook(): AlertHook? = hooks().singleOrNull()
}
