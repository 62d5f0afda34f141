package com.obvotec.mikrotikmanager.ui.auth

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.AppHarness
import com.obvotec.mikrotikmanager.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * J6 from the app's start with a signed-in user on the routers screen. Effects run on a standard
 * test dispatcher so that, as on a device, they resume on the main thread and not on the IO thread
 * that cleared the session (navigation refuses any other thread).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SignOutJobsTest {
    private val harness = AppHarness()
    private val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private val session get() = runBlocking { harness.container.sessionStore.current() }
    private var reopened: ActivityScenario<MainActivity>? = null

    @After fun closeReopened() {
        reopened?.close()
    }

    @Test fun signOutOnPlansLogsOutOnTheServerAndReturnsToSignIn() {
        waitFor(ROUTERS)
        val access = session!!.accessToken
        compose.onNodeWithText("Plans").performClick()
        waitFor("Sign out")
        compose.onNodeWithText("Sign out").performClick()
        waitFor(SIGN_IN)
        until { !accepted(access) }
        assertNull(session)

        compose.activityRule.scenario.close()
        reopened = ActivityScenario.launch(MainActivity::class.java)
        waitFor(SIGN_IN)
    }

    @Test fun aRefreshTheServerRefusesReturnsToSignIn() {
        waitFor(ROUTERS)
        // The session is revoked on the server (signed out elsewhere): its tokens stop working.
        harness.backend.expireAccessTokens()
        runBlocking { harness.container.authApi.logout(session!!.refreshToken) }
        compose.onNodeWithContentDescription("Alerts").performClick()
        waitFor(SIGN_IN)
        assertNull(session)
    }

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [condition], letting the main looper run the app's work meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /** Whether the backend still takes [access] as a signed-in caller. */
    private fun accepted(access: String): Boolean = runBlocking(Dispatchers.IO) {
        val request = Request.Builder().url("${harness.backend.url}/me").header("Authorization", "Bearer $access").build()
        OkHttpClient().newCall(request).execute().use { it.isSuccessful }
    }

    private companion object {
        const val SIGN_IN = "Send code"
        const val ROUTERS = "Search by name or host"
    }
}
