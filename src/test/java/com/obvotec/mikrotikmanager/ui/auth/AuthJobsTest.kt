/*
 * Exercises sign-in, verification, profile creation and the own-server dialog through
 * MainActivity, typing into fields and clicking texts as a user would, with AppHarness starting
 * the backend signed out. Screens are recognized by one text each, kept in the companion object.
 * waitFor and until poll with waitForIdle so the main looper keeps running the app's work. Checks
 * read both sides: harness.backend for the codes it sent, and harness.container for the stored
 * session and settings. reopen() closes the current scenario and launches a new one, so only
 * persisted state carries over, and closeReopened releases the last one after each test.
 */
package com.obvotec.mikrotikmanager.ui.auth

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubs.backend.FakeBackend

/** J1 to J5 from the app's start, typed as a user would, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class AuthJobsTest {
    private val harness = AppHarness(signedIn = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * Getters, so settings and session are read fresh on each use; session blocks on the stored
     * value and is null when signed out.
     */
    private val settings get() = harness.container.settingsStore
    private val session get() = runBlocking { harness.container.sessionStore.current() }

    /**
     * The stored session decides the first screen: no session shows sign-in, a session without a
     * profile shows create account, and a completed profile shows routers.
     */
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
        // 0912 345 678 has one digit fewer than the accepted 0912 345 6789, so no code may be
        // sent.
        field().performTextInput("0912 345 678")
        click(SIGN_IN)
        waitFor("Enter your mobile number, e.g. 912 345 6789.")
        assertNull(harness.backend.lastCode(PHONE))

        field().performTextReplacement("0912 345 6789")
        click(SIGN_IN)
        waitFor(VERIFY)
        // The verify screen shows the number in international form.
        compose.onNodeWithText("+98 912 345 6789").assertExists()
        assertNotNull(harness.backend.lastCode(PHONE))
    }

    @Test fun ownServerDialogKeepsAnHttpsUrlRefusesOthersAndResetsToTheDefault() {
        val other = FakeBackend().start()
        try {
            waitFor(SIGN_IN)
            openServerDialog()
            // An http URL and text that is not a URL are both refused with the same message.
            for (bad in listOf("http://127.0.0.1:8080/api/v1", "not a url")) {
                urlField().performTextReplacement(bad)
                compose.onNodeWithText("Save").performClick()
                waitFor("Enter a full https:// URL, e.g. https://mtm.example.com/api/v1")
            }
            // Saving another backend's URL closes the dialog, and the next code request must reach
            // that backend, not the harness backend.
            urlField().performTextReplacement(other.url)
            compose.onNodeWithText("Save").performClick()
            until { !dialogShown() }
            requestCode()
            assertNotNull(other.lastCode(PHONE))
            assertNull(harness.backend.lastCode(PHONE))

            // Back returns from verify to sign-in, where the dialog is opened again.
            compose.onNodeWithContentDescription("Back").performClick()
            openServerDialog()
            compose.onNodeWithText("Use default").performClick()
            until { runBlocking { !settings.isCustomServer.first() } }
            assertEquals(settings.defaultServerUrl, runBlocking { settings.serverUrl() })

            // Typing the default URL stores no override either.
            runBlocking { settings.setServerUrl(other.url) }
            openServerDialog()
            // With a trailing slash, the default URL still counts as the default, so the override
            // is cleared.
            urlField().performTextReplacement(settings.defaultServerUrl + "/")
            compose.onNodeWithText("Save").performClick()
            until { runBlocking { !settings.isCustomServer.first() } }
        } finally {
            other.stop()
        }
    }

    @Test fun verifyRefusesAWrongCodeResendsAfterTheCountdownAndSendsANewUserToCreateAccount() {
        // A 1-second resend window keeps the countdown short, which shows as 0:01.
        harness.backend.resendSeconds = 1
        requestCode()
        compose.onNodeWithText("Resend in 0:01").assertExists()
        val first = harness.backend.lastCode(PHONE)!!

        // Picks a code that is surely wrong: 00000, unless that is the code that was sent, in
        // which case 11111.
        field().performTextInput(if (first == "00000") "11111" else "00000")
        waitFor("That code isn’t right. Check the SMS and try again.")
        // The wrong code empties the field, and no session is stored.
        assertEquals("", field().fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        assertNull(session)

        // The countdown's second passes: on the server's clock, then on the main looper's.
        Thread.sleep(1_000)
        // idleFor moves Robolectric's main looper clock on by a second, so the on-screen countdown
        // reaches zero too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("Resend")
        click("Resend")
        // Waits until the backend holds a new code before typing it.
        until { harness.backend.lastCode(PHONE) != first }
        // No button is clicked: typing the full code is enough to start verification.
        field().performTextInput(harness.backend.lastCode(PHONE)!!)
        waitFor(CREATE_ACCOUNT)
        assertEquals(PHONE, session?.user?.phone)
    }

    @Test fun verifySendsAnExistingUserToRouters() {
        // Creates a user with a complete profile, then logs out, so the app starts at sign-in
        // while the backend already knows the user.
        runBlocking {
            harness.signIn(PHONE, complete = true)
            harness.container.authRepository.logout()
        }
        requestCode()
        field().performTextInput(harness.backend.lastCode(PHONE)!!)
        waitFor(ROUTERS)
    }

    @Test fun createAccountShowsFieldErrorsThenSavesTheProfile() {
        runBlocking { harness.signIn(PHONE, complete = false) }
        reopen()
        waitFor(CREATE_ACCOUNT)
        // Submitting empty fields shows an error for each of the three.
        click("Create account")
        waitFor("First name is required")
        compose.onNodeWithText("Last name is required").assertExists()
        compose.onNodeWithText("Email is required").assertExists()

        // The fields are addressed by order: first name, last name and email.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Sara")
        fields[1].performTextInput("Ahmadi")
        fields[2].performTextInput("sara@example")
        click("Create account")
        waitFor("Enter a valid email address")
        fields[2].performTextReplacement("sara@example.com")
        click("Create account")
        waitFor(ROUTERS)
        assertTrue(session!!.user.profileComplete)

        // After reopening, the completed profile still leads to routers.
        reopen()
        waitFor(ROUTERS)
    }

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [condition], letting the main looper run the app's work meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * compose.onNode fails when more than one node matches, so this is only used on screens with a
     * single text field.
     */
    private fun field(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction())

    /**
     * Restricts the match to a text field inside a dialog, because sign-in's own number field is
     * on screen too.
     */
    private fun urlField(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    private fun dialogShown() = compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()

    private fun openServerDialog() {
        click(OWN_SERVER)
        until { dialogShown() }
    }

    /** Types a valid number on sign-in, sends it and waits for verify. */
    private fun requestCode() {
        waitFor(SIGN_IN)
        field().performTextReplacement("0912 345 6789")
        click(SIGN_IN)
        waitFor(VERIFY)
    }

    /**
     * The scenario launched by the last reopen; until then it is null, and the rule's own scenario
     * is the live one.
     */
    private var reopened: ActivityScenario<MainActivity>? = null

    /** Closes the app and opens it again; only what is stored survives. */
    private fun reopen() {
        (reopened ?: compose.activityRule.scenario).close()
        // Kept so that the next reopen or closeReopened closes this scenario rather than the
        // rule's.
        reopened = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun closeReopened() {
        reopened?.close()
    }

    /**
     * The texts used to recognize each screen, and the label of the own-server button.
     */
    private companion object {
        const val SIGN_IN = "Send code"
        const val VERIFY = "Enter the code"
        const val CREATE_ACCOUNT = "Tell us who you are"
        const val ROUTERS = "Search by name or host"
        const val OWN_SERVER = "Connect to my own server"
    }
}
