package com.obvotec.mikrotikmanager

import androidx.test.core.app.ApplicationProvider
import com.obvotec.mikrotikmanager.data.NewRouter
import com.obvotec.mikrotikmanager.data.remote.ApiResult
import com.obvotec.mikrotikmanager.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.backend.FakeBackend
import stubs.keystore.FakeAndroidKeyStore
import stubs.router.FakeRouter

/**
 * The app's start before MainActivity launches: the keystore stand-in registered, the backend
 * stand-in running with the server setting pointed at it, and optionally a signed-in user with a
 * complete profile and a saved, selected router on the router stand-in. Put it outside the compose
 * rule (RuleChain) so all of this is in place when the activity starts.
 */
class AppHarness(
    private val signedIn: Boolean = true,
    private val profileComplete: Boolean = true,
    private val withRouter: Boolean = false,
) : ExternalResource() {
    lateinit var backend: FakeBackend
    val router = FakeRouter()
    var routerId: String? = null

    val container: AppContainer
        get() = ApplicationProvider.getApplicationContext<MikroTikApp>().container

    override fun before() {
        FakeAndroidKeyStore.install()
        backend = FakeBackend().start()
        runBlocking {
            container.settingsStore.setServerUrl(backend.url)
            if (signedIn) signIn(PHONE, profileComplete)
            if (withRouter) routerId = addRouter()
        }
    }

    override fun after() {
        backend.stop()
        router.stop()
    }

    /** Signs in through the app's own AuthRepository with the code the backend stand-in logged. */
    suspend fun signIn(phone: String, complete: Boolean) {
        val auth = container.authRepository
        check(auth.requestOtp(phone) is ApiResult.Ok)
        check(auth.verify(phone, backend.lastCode(phone)!!) is ApiResult.Ok)
        if (complete) check(auth.updateProfile("Sara", "Ahmadi", "sara@example.com", false) is ApiResult.Ok)
    }

    /** Starts the router stand-in, saves it as a router and selects it. */
    suspend fun addRouter(name: String = "Office-HQ"): String {
        router.start()
        val id = container.routerRepository.add(
            NewRouter(name, router.host, router.port, router.username, router.password, useHttps = false, trustSelfSigned = false),
        )
        container.routerConnections.select(id)
        return id
    }

    companion object {
        const val PHONE = "+989123456789"
    }
}
