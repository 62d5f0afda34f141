/*
 * Walks each screen opened from the Routers screen, checking that it lists the data of the
 * matching data/mock object, that its controls change state, and that Back leads out again.
 * Helpers wrap the Compose rule. waitFor and waitGone poll for up to 5 s on a count of exact-text
 * nodes. click and shown scroll one node into view. back taps the header arrow and waits for the
 * title of the screen it returns to. Each test starts on the app's launch screen, whose title is
 * ROUTERS_TITLE.
 */
package com.obvotec.mikrotikmanager.ui.mock

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.AppHarness
import com.obvotec.mikrotikmanager.MainActivity
import com.obvotec.mikrotikmanager.data.mock.AuditKind
import com.obvotec.mikrotikmanager.data.mock.AuditLogMock
import com.obvotec.mikrotikmanager.data.mock.BackupsMock
import com.obvotec.mikrotikmanager.data.mock.DiagnoseMock
import com.obvotec.mikrotikmanager.data.mock.PlansMock
import com.obvotec.mikrotikmanager.data.mock.SitesMock
import com.obvotec.mikrotikmanager.data.mock.TemplatesMock
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * The mock-data screens reached from the Routers screen (J18–J23): each opens from its link with
 * the data of data/mock, its own controls answer, and Back returns.
 */
@RunWith(AndroidJUnit4::class)
class MockScreensJobsTest {
    private val harness = AppHarness()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(5_000) { count(text) > 0 }

    private fun waitGone(text: String) = compose.waitUntil(5_000) { count(text) == 0 }

    /**
     * onNodeWithText fails when the text matches no node or several, so each label used here must
     * be unique on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Presence is asserted by scrolling to the node; a missing or repeated text fails the test.
     */
    private fun shown(text: String) = compose.onNodeWithText(text).performScrollTo()

    /** Opens a Routers pill once the Routers screen is up. */
    private fun openPill(label: String) {
        waitFor(ROUTERS_TITLE)
        click(label)
    }

    /** Back in the header, then waits for [title] of the screen it returns to. */
    private fun back(title: String) {
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor(title)
    }

    @Test
    fun diagnoseRunsAgainAndAsksTheAssistant() {
        openPill("Diagnose")
        // Run again moves the header from ran 30 s ago to ran just now.
        waitFor("Office-HQ · ran 30 s ago")
        DiagnoseMock.checks.forEach { shown(it.title) }
        click("Run again")
        waitFor("Office-HQ · ran just now")
        click("Ask assistant")
        waitFor("Assistant")
        // The first Back leaves the Assistant for Diagnose and the second returns to Routers.
        back("Office-HQ · ran just now")
        back(ROUTERS_TITLE)
        waitGone("Run again")
    }

    @Test
    fun customersShowCustomersAndTeamAndLinkOn() {
        openPill("Customers")
        waitFor("Customers & sites")
        SitesMock.customers.forEach { shown(it.name) }
        SitesMock.team.forEach { shown(it.name) }
        click("Pick a template")
        // The first template's name is enough to know the picker opened.
        waitFor(TemplatesMock.templates.first().name)
        back("Customers & sites")
        click("Describe it")
        waitFor("Assistant")
        back("Customers & sites")
        back(ROUTERS_TITLE)
        waitGone("Customers & sites")
    }

    @Test
    fun templatesApplyMarksThePresetApplied() {
        openPill("Customers")
        waitFor("Customers & sites")
        click("Pick a template")
        TemplatesMock.templates.forEach { waitFor(it.name) }
        // Every template starts with an Apply button; applying the first turns it into Applied,
        // leaving exactly one fewer Apply.
        assertEquals(TemplatesMock.templates.size, count("Apply"))
        compose.onAllNodesWithText("Apply")[0].performScrollTo().performClick()
        waitFor("Applied")
        assertEquals(TemplatesMock.templates.size - 1, count("Apply"))
        back("Customers & sites")
        // Back on Customers & sites, no Applied text may remain from the picker.
        waitGone("Applied")
    }

    @Test
    fun backupsListVersionsAndTheNightlySwitchTurns() {
        openPill("Backups")
        waitFor("Cloud backups")
        BackupsMock.versions.forEach { shown(it.whenText) }
        shown("${BackupsMock.versions.size} versions")
        // The screen must hold exactly one toggleable node, the nightly switch; it starts on and
        // one tap turns it off.
        val nightly = compose.onNode(isToggleable()).performScrollTo()
        nightly.assertIsOn()
        nightly.performClick()
        nightly.assertIsOff()
        back(ROUTERS_TITLE)
        waitGone("Cloud backups")
    }

    @Test
    fun auditLogFiltersAndRevertsAnEntry() {
        waitFor(ROUTERS_TITLE)
        // The audit log opens from the Activity icon rather than a pill.
        compose.onNodeWithContentDescription("Activity").performClick()
        waitFor("Audit log")
        AuditLogMock.entries.forEach { shown(it.what) }
        click("People")
        // The People filter keeps only AuditKind.Human entries, so every other entry must leave
        // the screen.
        val (people, others) = AuditLogMock.entries.partition { it.kind == AuditKind.Human }
        others.forEach { waitGone(it.what) }
        people.forEach { shown(it.what) }
        val revertable = people.count { it.revertable }
        // The number of Revert buttons equals the number of revertable human entries; reverting
        // one shows Reverted and drops the count by one.
        assertEquals(revertable, count("Revert"))
        compose.onAllNodesWithText("Revert")[0].performScrollTo().performClick()
        waitFor("Reverted")
        assertEquals(revertable - 1, count("Revert"))
        back(ROUTERS_TITLE)
        waitGone("Audit log")
    }

    @Test
    fun plansListThePlansAndTheNote() {
        openPill("Plans")
        waitFor(PlansMock.summary)
        // Each plan's name and call-to-action text must appear.
        PlansMock.plans.forEach { shown(it.name); shown(it.cta) }
        shown(PlansMock.footnote)
        back(ROUTERS_TITLE)
        waitGone(PlansMock.summary)
    }

    private companion object {
        /**
         * The title of the Routers screen, used to know when it is up.
         */
        const val ROUTERS_TITLE = "Mikhmon"
    }
}
