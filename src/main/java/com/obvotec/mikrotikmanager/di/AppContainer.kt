/*
 * Builds the app's shared services: a Room database with router storage, two DataStore-backed
 * stores, OkHttp clients for the auth API, and router connections. Each service is a lazy
 * property, so it is created on first read and later reads return the same instance. Reading one
 * service builds the services it depends on, e.g. authRepository pulls in authApi, which pulls in
 * sessionStore, settingsStore and the base HTTP client. routerConnections also registers a
 * default-network callback that feeds network changes back into the connections it created.
 */
package com.obvotec.mikrotikmanager.di

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.obvotec.mikrotikmanager.data.RoomRouterRepository
import com.obvotec.mikrotikmanager.data.RouterRepository
import com.obvotec.mikrotikmanager.data.auth.AuthRepository
import com.obvotec.mikrotikmanager.data.local.AppDatabase
import com.obvotec.mikrotikmanager.data.remote.AuthApi
import com.obvotec.mikrotikmanager.data.remote.AuthInterceptor
import com.obvotec.mikrotikmanager.data.remote.TokenAuthenticator
import com.obvotec.mikrotikmanager.data.routeros.DefaultRouterConnections
import com.obvotec.mikrotikmanager.data.routeros.RouterConnections
import com.obvotec.mikrotikmanager.data.session.SessionStore
import com.obvotec.mikrotikmanager.data.session.SettingsStore
import com.obvotec.mikrotikmanager.security.KeystoreCipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Service container holding the app-wide singletons, each built lazily on first use.
 */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept, so the container never holds the component that
     * created it.
     */
    private val appContext = context.applicationContext

    /** Process-scoped scope for app-level background work. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val database by lazy { AppDatabase.create(appContext) }
    val routerRepository: RouterRepository by lazy {
        RoomRouterRepository(database.routers(), KeystoreCipher("mtm.router_passwords.v1"))
    }

    val settingsStore: SettingsStore by lazy {
        SettingsStore(
            PreferenceDataStoreFactory.create { appContext.preferencesDataStoreFile("settings") },
            "https://api.example/api/v1",
        )
    }

    val sessionStore: SessionStore by lazy {
        SessionStore(
            dataStore = PreferenceDataStoreFactory.create { appContext.preferencesDataStoreFile("session") },
            cipher = KeystoreCipher("mtm.session_tokens.v1"),
        )
    }

    /**
     * Clients derived from this one with newBuilder share its connection pool and dispatcher and
     * inherit its timeouts. Because MODERN_TLS is the only connection spec, plain http URLs are
     * refused.
     */
    private val baseHttp by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .build()
    }

    val authApi: AuthApi by lazy {
        // The authenticator must call the API built from its own client, so the lambda captures
        // this variable and reads it only when a refresh runs. Reading it before the assignment
        // below would throw UninitializedPropertyAccessException.
        lateinit var api: AuthApi
        val authClient = baseHttp.newBuilder()
            // Attaches the stored access token to requests.
            .addInterceptor(AuthInterceptor(sessionStore))
            // On an auth challenge, refreshes the tokens through the API.
            .authenticator(TokenAuthenticator(sessionStore) { api.refresh(it) })
            .build()

        // Assistant chat calls get a long read timeout.
        val slowAuthedClient = authClient.newBuilder()
            .readTimeout(90, TimeUnit.SECONDS)
            .build()

        // slowAuthedClient keeps the interceptor and authenticator of authClient and differs only
        // in its 90 s read timeout instead of 20 s. baseUrl is a function, so the server URL is
        // read when it is invoked rather than fixed here.
        api = AuthApi(
            baseUrl = { settingsStore.serverUrl() },
            client = baseHttp,
            authedClient = authClient,
            slowAuthedClient = slowAuthedClient,
        )
        api
    }

    val authRepository: AuthRepository by lazy {
        AuthRepository(authApi, sessionStore, appScope)
    }

    val routerConnections: RouterConnections by lazy {
        val conns = DefaultRouterConnections(routerRepository, settingsStore, appScope)
        // Notify on network changes; when the watcher is active, local endpoints are re-probed after a while.
        val wired = watchNetworkChanges { conns.onNetworkChanged() }
        // 10 * 60_000 ms = 600,000 ms, ten minutes; this setting is only changed when the callback
        // was registered.
        if (wired) conns.endpointMemory.reprobeLocalAfterMs = 10 * 60_000L
        conns
    }

    /**
     * Reports changes of the default network to [onChange]. Best-effort: if the connectivity manager
     * is unavailable or registration fails, the watcher is skipped.
     *
     * @return `true` if the watcher was registered.
     */
    private fun watchNetworkChanges(onChange: () -> Unit): Boolean = runCatching {
        // runCatching turns a thrown registration error into false. Since runCatching is inline,
        // this return exits watchNetworkChanges itself.
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return false
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            private var current: Network? = null

            override fun onAvailable(network: Network) {
                // For example, onAvailable(A) with nothing tracked only records A; a later
                // onAvailable(B) notifies and switches to B; a repeated onAvailable(B) does
                // nothing.
                if (current != null && current != network) onChange()
                current = network
            }

            override fun onLost(network: Network) {
                // Losing an untracked network is ignored. Losing the tracked one notifies once and
                // clears it, so the next onAvailable does not notify again.
                if (current == network) {
                    current = null
                    onChange()
                }
            }
        })
        true
    }.getOrDefault(false)
}
