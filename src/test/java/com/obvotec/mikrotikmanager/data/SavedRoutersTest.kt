/*
 * Checks RoomRouterRepository, built on an in-memory Room database and a KeystoreCipher, together
 * with DefaultRouterConnections, against a FakeRouter. Each test starts the router, saves one row
 * through save(), then reads the row back through the repository or reaches the router through
 * connections.client(id) and compares the outcome with RosResult values. tearDown stops the
 * router, cancels the scope the connections run in and closes the database.
 */
package com.obvotec.mikrotikmanager.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvotec.mikrotikmanager.data.local.AppDatabase
import com.obvotec.mikrotikmanager.data.routeros.DefaultRouterConnections
import com.obvotec.mikrotikmanager.data.routeros.RosError
import com.obvotec.mikrotikmanager.data.routeros.RosResult
import com.obvotec.mikrotikmanager.data.routeros.RouterEndpoint
import com.obvotec.mikrotikmanager.data.routeros.RouterTls
import com.obvotec.mikrotikmanager.data.routeros.SelectedRouterStore
import com.obvotec.mikrotikmanager.security.KeystoreCipher
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.keystore.FakeAndroidKeyStore
import stubs.router.FakeRouter

/** Saved routers (Room + keystore cipher) and reaching them through DefaultRouterConnections. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SavedRoutersTest {
    /**
     * Runs before the property initializers below it, so the KeystoreCipher built on the
     * repository line already finds the fake keystore installed.
     */
    init { FakeAndroidKeyStore.install() }

    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val repository = RoomRouterRepository(db.routers(), KeystoreCipher("router-passwords"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * An in-memory SelectedRouterStore: the selected id starts as null, and setSelectedRouterId
     * only replaces the flow's value.
     */
    private val store = object : SelectedRouterStore {
        override val selectedRouterId = MutableStateFlow<String?>(null)
        override suspend fun setSelectedRouterId(id: String?) { selectedRouterId.value = id }
    }
    private val connections = DefaultRouterConnections(repository, store, scope)
    private val router = FakeRouter()

    @After fun tearDown() { router.stop(); scope.cancel(); db.close() }

    /**
     * Saves the FakeRouter's host, port and username as router "edge" and returns what add gives
     * back, which the tests use as the id. trustSelfSigned follows https, so an HTTPS row accepts
     * the router's self-signed certificate.
     */
    private fun save(https: Boolean, password: String = router.password, localHost: String? = null) = runBlocking {
        repository.add(NewRouter("edge", router.host, router.port, router.username, password, https, trustSelfSigned = https, model = "RB", localHost = localHost))
    }

    @Test fun passwordIsStoredEncryptedAndReadBack() = runBlocking {
        router.start()
        val id = save(https = false)
        // ISO-8859-1 maps every byte to one char, so the plain password could show up as a
        // substring only if it had been stored unencrypted.
        val stored = String(db.routers().get(id)!!.passwordCipher, Charsets.ISO_8859_1)
        assertFalse(stored.contains(router.password))
        assertEquals(router.password, repository.password(id))
        assertEquals(router.password, repository.connectionInfo(id)!!.password)
    }

    @Test fun selfSignedRouterIsPinnedThenAChangedCertificateIsReported() = runBlocking {
        router.start(https = true)
        val id = save(https = true)
        // The SHA-256 of the certificate the router presents now; refreshAll is expected to pin
        // exactly this value on the row.
        val first = RouterTls.sha256(router.certificate.certificate)
        connections.refreshAll()
        assertEquals(first, repository.connectionInfo(id)!!.pinnedCertSha256)
        assertTrue(repository.routers.first().single().online)

        // A new certificate gives the router a different fingerprint, so the next call must fail
        // and report both the pinned hash and the new one instead of connecting.
        router.certificate = HeldCertificate.Builder().commonName("router").build()
        val result = connections.client(id).identity()
        assertEquals(RosResult.Err(RosError.CertificateChanged(first, RouterTls.sha256(router.certificate.certificate))), result)
    }

    @Test fun unreachableLocalAddressFallsOverToThePublicOne() = runBlocking {
        router.start()
        // Binds an ephemeral port on the router's host and closes it at once, which yields a port
        // that refuses connections for the local address.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName(router.host)).use { it.localPort }
        val id = save(https = false, localHost = "${router.host}:$closedPort")
        val result = connections.client(id).identity()
        assertEquals("edge-router", (result as RosResult.Ok).value.name)
        // The identity came through the public host and port, and the connections record Public as
        // the active endpoint for this id.
        assertEquals(RouterEndpoint.Public, connections.activeEndpoints.value[id])
    }
}
