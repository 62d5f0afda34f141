/*
 * Checks that History, opened from the dashboard, swaps its traffic total and uptime figures as
 * the range tabs are picked. The expected texts come from HistoryMock for each HistoryRange, so
 * the test follows that data. waitFor polls until at least one node has the exact text.
 */
package com.obvotec.mikrotikmanager.ui.mock

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.AppHarness
import com.obvotec.mikrotikmanager.MainActivity
import com.obvotec.mikrotikmanager.data.mock.HistoryMock
import com.obvotec.mikrotikmanager.data.mock.HistoryRange
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** J17: History opens from the dashboard's traffic card; the range tabs change the figures. */
@RunWith(AndroidJUnit4::class)
class HistoryJobTest {
    private val harness = AppHarness(withRouter = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * Counts merged-tree nodes whose text is exactly [text]; zero means the text is gone.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun waitFor(text: String, millis: Long = 5_000) = compose.waitUntil(millis) { count(text) > 0 }

    @Test
    fun historyRangeTabsChangeTheFigures() {
        waitFor("Dashboard")
        // Dashboard can match more than one node, and onNodeWithText would fail on several, so the
        // first match is tapped.
        compose.onAllNodesWithText("Dashboard")[0].performClick()
        waitFor("History", 10_000)
        compose.onNodeWithText("History").performScrollTo().performClick()
        // Week is the range shown when History opens.
        waitFor(HistoryMock.traffic(HistoryRange.Week).total)
        waitFor(HistoryMock.uptime(HistoryRange.Week))
        for (range in listOf(HistoryRange.Day, HistoryRange.Month)) {
            compose.onNodeWithText(range.label).performClick()
            waitFor(HistoryMock.traffic(range).total)
            waitFor(HistoryMock.uptime(range))
            // After each switch the Week total must be gone, so the new figures replace the old
            // ones rather than being added beside them.
            assertEquals(0, count(HistoryMock.traffic(HistoryRange.Week).total))
        }
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Resources")
        // Leaving History must remove its figures; the Month total was the last one shown.
        compose.waitUntil(5_000) { count(HistoryMock.traffic(HistoryRange.Month).total) == 0 }
    }
}
