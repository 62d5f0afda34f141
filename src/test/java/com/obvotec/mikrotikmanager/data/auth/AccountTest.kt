/*
 * Drives the AppContainer's sessionStore, authApi and authRepository against the backend that
 * AppHarness runs, starting with nobody signed in. The tests sign in through harness.signIn,
 * change the backend's behavior by expiring tokens or failing refreshes, and then check both what
 * authApi returns and what sessionStore keeps. The last test also starts a bare JDK HttpServer to
 * see how a non-JSON error page is mapped.
 */
package com.obvotec.mikrotikmanager.data.auth

import android.content.Context
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.AppHarness
import com.obvotec.mikrotikmanager.AppHarness.Companion.PHONE
import com.obvotec.mikrotikmanager.data.remote.ApiError
import com.obvotec.mikrotikmanager.data.remote.ApiResult
import com.obvotec.mikrotikmanager.data.remote.AuthApi
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The session at rest, token refresh and error mapping through the app's own AppContainer, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * Used as a rule, so its setup and teardown wrap each test; signedIn = false starts the test
     * without a session.
     */
    @get:Rule val harness = AppHarness(signedIn = false)
    /**
     * A getter, so each use reads harness.container at that moment rather than when the test
     * object is built.
     */
    private val app get() = harness.container
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * complete = false is enough here: these tests only need the tokens, not a finished profile.
     */
    private fun signIn() = runBlocking { harness.signIn(PHONE, complete = false) }

    @Test
    fun sessionTokensAreStoredEncryptedAndReadBack() = runBlocking {
        signIn()
        val saved = app.sessionStore.current()!!
        // The raw bytes of the session DataStore file: the phone number may appear in clear text,
        // but neither token may.
        val onDisk = context.preferencesDataStoreFile("session").readBytes().decodeToString()
        assertTrue(onDisk.contains(PHONE))
        assertFalse(onDisk.contains(saved.accessToken) || onDisk.contains(saved.refreshToken))
        assertEquals(saved, app.sessionStore.session.first())
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceForParallelCallsWhileALostRefreshKeepsTheSession() = runBlocking {
        signIn()
        val before = app.sessionStore.current()!!
        harness.backend.expireAccessTokens()
        // A second refresh would spend the rotated refresh token: the server refuses it and the session is cleared.
        val calls = List(4) { async(Dispatchers.IO) { app.authApi.me() } }.awaitAll()
        assertTrue(calls.toString(), calls.all { it is ApiResult.Ok })
        val after = app.sessionStore.current()!!
        assertNotEquals(before.accessToken, after.accessToken)

        // A refresh lost to the network keeps the session.
        harness.backend.refreshFails = true
        harness.backend.expireAccessTokens()
        // With the refresh failing, me() reports Unauthorized, yet the stored session stays
        // exactly as it was.
        assertEquals(ApiResult.Err(ApiError.Unauthorized), app.authApi.me())
        assertEquals(after, app.sessionStore.current())
    }

    @Test
    fun errorBodiesAndStatusesMapToApiErrors() = runBlocking {
        assertEquals(ApiResult.Err(ApiError.Unauthorized), app.authApi.me())
        assertTrue(app.authRepository.requestOtp(PHONE) is ApiResult.Ok)
        // Builds a code that cannot match: the last code plus one, wrapped into five digits. For
        // example, 99999 gives 100000 % 100000 = 0, which is printed as 00000.
        val wrong = "%05d".format((harness.backend.lastCode(PHONE)!!.toInt() + 1) % 100_000)
        assertEquals(ApiResult.Err(ApiError.InvalidCode), app.authRepository.verify(PHONE, wrong))
        // A second request right after the first is refused as rate limited, with a retry delay of
        // 1 to 60 seconds.
        val limited = (app.authRepository.requestOtp(PHONE) as ApiResult.Err).error
        assertTrue(limited is ApiError.RateLimited && limited.retryAfterSeconds in 1..60)
        assertNull(app.sessionStore.current())

        // A loopback server on an ephemeral port that answers every path with a 500 and an HTML
        // body.
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        plain.createContext("/") { ex ->
            val page = "<html>Internal Server Error</html>".toByteArray()
            ex.sendResponseHeaders(500, page.size.toLong())
            ex.responseBody.use { it.write(page) }
        }
        plain.start()
        try {
            // AuthApi takes a base-URL function and an OkHttpClient; here both point it at the
            // bare server.
            val api = AuthApi({ "http://${plain.address.hostString}:${plain.address.port}/api/v1" }, OkHttpClient())
            val failed = api.health()
            // The HTML body gives no message, so the error becomes Unknown with the status and
            // null.
            assertEquals(ApiResult.Err(ApiError.Unknown(500, null)), failed)
        } finally {
            plain.stop(0)
        }
    }
}
