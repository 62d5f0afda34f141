package com.obvotec.mikrotikmanager.data.auth

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.data.remote.ApiError
import com.obvotec.mikrotikmanager.data.remote.ApiResult
import com.obvotec.mikrotikmanager.data.remote.AuthApi
import com.obvotec.mikrotikmanager.data.remote.AuthInterceptor
import com.obvotec.mikrotikmanager.data.remote.TokenAuthenticator
import com.obvotec.mikrotikmanager.data.session.SessionStore
import com.obvotec.mikrotikmanager.data.session.SettingsStore
import com.obvotec.mikrotikmanager.security.KeystoreCipher
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.backend.FakeBackend
import stubs.keystore.FakeAndroidKeyStore

/** Sign-in, session storage, token refresh, logout and error mapping against the backend stand-in (J4 to J6). */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AccountTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: FakeBackend
    private lateinit var app: App
    private val phone = "+989121234567"

    /** The account pieces wired as AppContainer wires them; [scope] owns the DataStores. */
    private inner class App {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val appScope = CoroutineScope(Job())
        val settings = SettingsStore(
            PreferenceDataStoreFactory.create(scope = scope) { context.preferencesDataStoreFile("settings") },
            "https://api.example/api/v1",
        )
        val session = SessionStore(
            dataStore = PreferenceDataStoreFactory.create(scope = scope) { context.preferencesDataStoreFile("session") },
            cipher = KeystoreCipher("mtm.session_tokens.v1"),
        )
        private val baseHttp = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .build()
        val api: AuthApi = run {
            lateinit var api: AuthApi
            val authClient = baseHttp.newBuilder()
                .addInterceptor(AuthInterceptor(session))
                .authenticator(TokenAuthenticator(session) { api.refresh(it) })
                .build()
            api = AuthApi({ settings.serverUrl() }, baseHttp, authedClient = authClient)
            api
        }
        val auth = AuthRepository(api, session, appScope)
    }

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        backend = FakeBackend().start()
        app = App()
        runBlocking { app.settings.setServerUrl(backend.url) }
    }

    @After
    fun tearDown() {
        app.scope.cancel()
        backend.stop()
    }

    private fun signIn() = runBlocking {
        assertTrue(app.auth.requestOtp(phone) is ApiResult.Ok)
        assertEquals(ApiResult.Ok(true), app.auth.verify(phone, backend.lastCode(phone)!!))
    }

    @Test
    fun signInStoresEncryptedTokensThatSurviveARestartAndProfileUpdatesTheUser() = runBlocking {
        signIn()
        val saved = app.session.current()!!
        assertFalse(saved.user.profileComplete)
        val onDisk = context.preferencesDataStoreFile("session").readBytes().decodeToString()
        assertTrue(onDisk.contains(phone))
        assertFalse(onDisk.contains(saved.accessToken) || onDisk.contains(saved.refreshToken))

        app.scope.cancel()
        app = App()
        assertEquals(saved, app.session.current())

        val updated = app.auth.updateProfile("Sara", "Ahmadi", "sara@example.org", true)
        assertTrue(updated is ApiResult.Ok && updated.value.profileComplete)
        assertEquals("Sara", app.session.current()!!.user.firstName)
        assertEquals(app.session.current()!!.user, app.session.session.first()!!.user)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndRetriedWhileRefusedRefreshClearsTheSession() = runBlocking {
        signIn()
        val before = app.session.current()!!
        backend.expireAccessTokens()
        assertTrue(app.api.me() is ApiResult.Ok)
        val after = app.session.current()!!
        assertNotEquals(before.accessToken, after.accessToken)
        assertEquals(ApiResult.Err(ApiError.Unauthorized), app.api.refresh(before.refreshToken))

        // A refresh lost to the network keeps the session; one the server refuses clears it.
        backend.refreshFails = true
        backend.expireAccessTokens()
        assertEquals(ApiResult.Err(ApiError.Unauthorized), app.api.me())
        assertEquals(after, app.session.current())
        backend.refreshFails = false
        app.api.logout(after.refreshToken)
        assertEquals(ApiResult.Err(ApiError.Unauthorized), app.api.me())
        assertNull(app.session.current())
        assertNull(app.session.session.first())
    }

    @Test
    fun logoutClearsTheLocalSessionAndRevokesTheRefreshTokenOnTheServer() = runBlocking {
        signIn()
        val refresh = app.session.current()!!.refreshToken
        app.auth.logout()
        assertNull(app.session.session.first())
        app.appScope.coroutineContext[Job]!!.children.toList().joinAll()
        assertEquals(ApiResult.Err(ApiError.Unauthorized), app.api.refresh(refresh))
    }

    @Test
    fun errorBodiesAndStatusesMapToApiErrors() = runBlocking {
        assertEquals(ApiResult.Err(ApiError.Unauthorized), app.api.me())
        assertTrue(app.auth.requestOtp(phone) is ApiResult.Ok)
        val wrong = "%05d".format((backend.lastCode(phone)!!.toInt() + 1) % 100_000)
        assertEquals(ApiResult.Err(ApiError.InvalidCode), app.auth.verify(phone, wrong))
        val limited = (app.auth.requestOtp(phone) as ApiResult.Err).error
        assertTrue(limited is ApiError.RateLimited && limited.retryAfterSeconds in 1..60)
        assertNull(app.session.current())

        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        plain.createContext("/") { ex ->
            val page = "<html>Internal Server Error</html>".toByteArray()
            ex.sendResponseHeaders(500, page.size.toLong())
            ex.responseBody.use { it.write(page) }
        }
        plain.start()
        try {
            val api = AuthApi({ "http://${plain.address.hostString}:${plain.address.port}/api/v1" }, OkHttpClient())
            val failed = api.health()
            assertEquals(ApiResult.Err(ApiError.Unknown(500, null)), failed)
        } finally {
            plain.stop(0)
        }
    }
}
