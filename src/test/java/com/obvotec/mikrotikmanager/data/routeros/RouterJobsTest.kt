/*
 * Runs the security audit end to end. collectSnapshot reads a started FakeRouter through
 * OkHttpRouterOsClient over plain HTTP, and analyze turns that snapshot into an AuditReport. The
 * test audits once, enables the router's drop rule through the same client, and then audits again
 * to compare the severities.
 */
package com.obvotec.mikrotikmanager.data.routeros

import com.obvotec.mikrotikmanager.data.audit.AuditReport
import com.obvotec.mikrotikmanager.data.audit.Severity
import com.obvotec.mikrotikmanager.data.audit.analyze
import com.obvotec.mikrotikmanager.data.audit.collectSnapshot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.router.FakeRouter

/** The security audit, through OkHttpRouterOsClient against the router stand-in. */
class RouterJobsTest {
    /**
     * Started when the test object is built, because the client below needs its host and port.
     */
    private val router = FakeRouter().start()
    private val client = OkHttpRouterOsClient(ConnectionParams(router.host, router.port, router.username, router.password, useHttps = false, trustSelfSigned = false))

    @After fun tearDown() = router.stop()

    /**
     * Casts to Ok, so a failed snapshot ends the test with a ClassCastException.
     */
    private fun audit(): AuditReport = runBlocking { analyze((collectSnapshot(client) as RosResult.Ok).value) }

    /**
     * Returns the severity of the first finding with this id, or null when the audit reported no
     * such finding.
     */
    private fun AuditReport.severity(id: String) = findings.firstOrNull { it.id == id }?.severity

    @Test fun auditGradesServicesByTheInputFirewall() {
        val open = audit()
        assertFalse(open.inputProtected)
        assertEquals(Severity.Critical, open.severity("input-firewall"))
        assertEquals(Severity.Critical, open.severity("service-telnet"))
        assertEquals(Severity.Critical, open.severity("service-winbox"))
        assertNull(open.severity("service-ssh")) // restricted to the LAN by address
        assertNull(open.severity("service-ftp")) // disabled

        // Takes the .id of the filter rule whose action is drop from the router's table;
        // setRuleDisabled with false then enables that rule.
        val drop = router.tables.getValue("ip/firewall/filter").first { it["action"] == "drop" }.getValue(".id")
        assertEquals(RosResult.Ok(Unit), runBlocking { client.setRuleDisabled(FirewallTable.Filter, drop, false) })
        val guarded = audit()
        assertTrue(guarded.inputProtected)
        assertNull(guarded.severity("input-firewall"))
        assertEquals(Severity.Medium, guarded.severity("service-telnet"))
        assertNull(guarded.severity("service-winbox"))
    }
}
