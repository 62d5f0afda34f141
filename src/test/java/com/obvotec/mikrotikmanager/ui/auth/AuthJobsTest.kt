package com.obvotec.mikrotikmanager.ui.auth

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.AppHarness
import com.obvotec.mikrotikmanager.AppHarness.Companion.PHONE
import com.obvotec.mikrotikmanager.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * J1, J2, J4 and J6 from the app's start, typed as a user would, against the backend stand-in. Effects run
 * on a standard test dispatcher, so like on the device they resume on the test's main thread and
 * not on the IO thread that completed their call.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AuthJobsTest {
    private val harness = AppHarness(signedIn = false)
    private val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private val settings get() = harness.container.settingsStore
    private val session get() = runBlocking { harness.container.sessionStore.current() }

    @Test fun startOpensTheScreenTheStoredSessionCallsFor() {
        waitFor(SIGN_IN)
        runBlocking { harness.signIn(PHONE, complete = false) }
        reopen()
        waitFor(CREATE_ACCOUNT)
        runBlocking { harness.container.authRepository.updateProfile("Sara", "Ahmadi", "sara@example.com", false) }
        reopen()
        waitFor(ROUTERS)
    }

    @Test fun signInSendsACodeOnlyForAValidNumber() {
        waitFor(SIGN_IN)
        phoneField().performTextInput("0912 345 678")
        click(SIGN_IN)
        waitFor("Enter your mobile number, e.g. 912 345 6789.")
        assertNull(harness.backend.lastCode(PHONE))

        phoneField().performTextReplacement("0912 345 6789")
        click(SIGN_IN)
        waitFor(VERIFY)
        compose.onNodeWithText("+98 912 345 6789").assertExists()
        assertNotNull(harness.backend.lastCode(PHONE))
    }

    @Test fun verifyRefusesAWrongCodeResendsAfterTheCountdownAndSendsANewUserToCreateAccount() {
        harness.backend.resendSeconds = 1
        requestCode()
        compose.onNodeWithText("Resend in 0:01").assertExists()
        val first = harness.backend.lastCode(PHONE)!!

        codeField().performTextInput(if (first == "00000") "11111" else "00000")
        waitFor("That code isn’t right. Check the SMS and try again.")
        assertEquals("", codeField().fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        assertNull(session)

        // The countdown's second passes: on the server's clock, then on the main looper's.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("Resend")
        compose.onNodeWithText("Resend").performClick()
        until { harness.backend.lastCode(PHONE) != first }
        codeField().performTextInput(harness.backend.lastCode(PHONE)!!)
        waitFor(CREATE_ACCOUNT)
        assertEquals(PHONE, session?.user?.phone)
    }

    @Test fun verifySendsAnExistingUserToRouters() {
        runBlocking {
            harness.signIn(PHONE, complete = true)
            harness.container.authRepository.logout()
        }
        requestCode()
        codeField().performTextInput(harness.backend.lastCode(PHONE)!!)
        waitFor(ROUTERS)
    }

    @Test fun signOutOnPlansLogsOutOnTheServerAndReturnsToSignIn() {
        runBlocking { harness.signIn(PHONE, complete = true) }
        reopen()
        waitFor(ROUTERS)
        val access = session!!.accessToken
        compose.onNodeWithText("Plans").performClick()
        waitFor("Sign out")
        compose.onNodeWithText("Sign out").performClick()
        waitFor(SIGN_IN)
        until { !accepted(access) }
        assertNull(session)

        reopen()
        waitFor(SIGN_IN)
    }

    @Test fun aRefreshTheServerRefusesReturnsToSignIn() {
        runBlocking { harness.signIn(PHONE, complete = true) }
        reopen()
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

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun phoneField(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction())

    private fun codeField(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction())

    /** Types a valid number on sign-in, sends it and waits for verify. */
    private fun requestCode() {
        waitFor(SIGN_IN)
        phoneField().performTextReplacement("0912 345 6789")
        click(SIGN_IN)
        waitFor(VERIFY)
    }

    private var reopened: ActivityScenario<MainActivity>? = null

    /** Closes the app and opens it again; only what is stored survives. */
    private fun reopen() {
        (reopened ?: compose.activityRule.scenario).close()
        reopened = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun closeReopened() {
        reopened?.close()
    }

    /** Whether the backend still takes [access] as a signed-in caller. */
    private fun accepted(access: String): Boolean = runBlocking(Dispatchers.IO) {
        val request = Request.Builder().url("${harness.backend.url}/me").header("Authorization", "Bearer $access").build()
        OkHttpClient().newCall(request).execute().use { it.isSuccessful }
    }

    private companion object {
        const val SIGN_IN = "Send code"
        const val VERIFY = "Enter the code"
        const val CREATE_ACCOUNT = "Tell us who you are"
        const val ROUTERS = "Search by name or host"
            }
}
