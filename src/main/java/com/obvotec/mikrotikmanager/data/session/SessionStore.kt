package com.obvotec.mikrotikmanager.data.session

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.obvotec.mikrotikmanager.data.remote.AuthTokens
import com.obvotec.mikrotikmanager.data.remote.User
import com.obvotec.mikrotikmanager.data.remote.apiJson
import com.obvotec.mikrotikmanager.security.SecretCipher
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persists the auth session in DataStore. Both tokens are encrypted by [SecretCipher]
 * and Base64-encoded before they are written; the user is stored as plain JSON.
 */
class SessionStore(
    private val dataStore: DataStore<Preferences>,
    private val cipher: SecretCipher,
) : SessionStorage {

    override val session: Flow<Session?> =
        dataStore.data.map { prefs -> decode(prefs) }.distinctUntilChanged()

    // One encrypted read the first time it is needed, held in memory afterwards.
    @Volatile private var cached: Session? = null
    @Volatile private var loaded = false

    // Held across the first read and across each write with its cache update, so a read that started
    // before a save or clear can't put its stale result in the cache after it.
    private val lock = Mutex()

    override suspend fun current(): Session? = lock.withLock {
        // The separate flag lets a null result be cached too, so an empty store is not re-read on
        // every call.
        if (!loaded) {
            cached = session.first()
            loaded = true
        }
        cached
    }

    override suspend fun save(session: Session) = lock.withLock {
        dataStore.edit { prefs ->
            prefs[ACCESS] = seal(session.accessToken)
            prefs[REFRESH] = seal(session.refreshToken)
            prefs[USER] = apiJson.encodeToString(User.serializer(), session.user)
        }
        // The cache is updated only after the edit returns, so a failed write leaves it unchanged.
        cached = session
        loaded = true
    }

    override suspend fun updateUser(user: User) = lock.withLock {
        dataStore.edit { prefs -> prefs[USER] = apiJson.encodeToString(User.serializer(), user) }
        // With nothing cached this stays null; the new user is read from storage on the next
        // collection of session.
        cached = cached?.copy(user = user)
    }

    override suspend fun clear() = lock.withLock {
        dataStore.edit { it.clear() }
        cached = null
        loaded = true
    }

    private fun seal(value: String): String =
        Base64.getEncoder().encodeToString(cipher.encrypt(value.toByteArray()))

    private fun open(value: String): String =
        String(cipher.decrypt(Base64.getDecoder().decode(value)))

    private fun decode(prefs: Preferences): Session? {
        val access = prefs[ACCESS] ?: return null
        val refresh = prefs[REFRESH] ?: return null
        val userJson = prefs[USER] ?: return null
        // Any failure to Base64-decode, decrypt or parse yields null, so an unreadable session is
        // treated as no session rather than thrown.
        return runCatching {
            Session(open(access), open(refresh), apiJson.decodeFromString(User.serializer(), userJson))
        }.getOrNull()
    }

    private companion object {
        /**
         * These names are what is on disk; renaming one makes existing sessions decode as null.
         */
        val ACCESS = stringPreferencesKey("access_token_enc")
        val REFRESH = stringPreferencesKey("refresh_token_enc")
        val USER = stringPreferencesKey("user_json")
    }
}

/** Adapts [AuthTokens] to the persisted [Session] shape. */
fun AuthTokens.toSession(): Session = Session(accessToken, refreshToken, user)
