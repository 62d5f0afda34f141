/*
 * Stores router records through a Room DAO and maps them to and from the app's router models.
 * Passwords are turned into UTF-8 bytes and encrypted before any insert or update, and are
 * decrypted only when a caller asks for the password or the full connection info. Reads go to the
 * DAO by id and return null when no row matches. Status changes and certificate pinning are passed
 * straight to the DAO.
 */
package com.obvotec.mikrotikmanager.data

import com.obvotec.mikrotikmanager.data.local.RouterDao
import com.obvotec.mikrotikmanager.data.local.RouterEntity
import com.obvotec.mikrotikmanager.security.SecretCipher
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Persists routers through Room and keeps each password encrypted with [SecretCipher].
 */
class RoomRouterRepository(
    private val dao: RouterDao,
    private val cipher: SecretCipher,
    private val clock: () -> Long = System::currentTimeMillis,
) : RouterRepository {

    /**
     * Each list the DAO emits is converted entity by entity, so collectors get a fresh list of
     * routers whenever the stored rows change.
     */
    override val routers: Flow<List<Router>> = dao.observeAll().map { entities ->
        entities.map { entity -> entity.toRouter() }
    }

    override suspend fun add(router: NewRouter): String {
        // The id is a random UUID string made here and returned, so callers learn it only from
        // this method's result.
        val id = UUID.randomUUID().toString()
        // Name, host and username are trimmed, but the password is encrypted exactly as given. A
        // router counts as online when a model is known: an empty model gives false, and any
        // non-empty model gives true.
        val entity = RouterEntity(
            id = id,
            name = router.name.trim(),
            host = router.host.trim(),
            port = router.port,
            username = router.username.trim(),
            passwordCipher = encrypt(router.password),
            useHttps = router.useHttps,
            trustSelfSigned = router.trustSelfSigned,
            pinnedCertSha256 = router.pinnedCertSha256,
            model = router.model,
            version = router.version,
            online = router.model.isNotEmpty(),
            createdAt = clock(),
            localHost = normalizedLocalHost(router.localHost),
        )
        dao.insert(entity)
        return id
    }

    /**
     * This view leaves out the password, model and version, so reading settings never triggers
     * decryption.
     */
    override suspend fun settings(id: String): RouterSettings? = dao.get(id)?.let { entity ->
        RouterSettings(
            entity.id,
            entity.name,
            entity.host,
            entity.port,
            entity.username,
            entity.useHttps,
            entity.trustSelfSigned,
            entity.localHost,
            entity.pinnedCertSha256,
        )
    }

    override suspend fun update(id: String, update: RouterUpdate): Boolean {
        val existing = dao.get(id) ?: return false
        // copy keeps id and createdAt. A null password keeps the stored ciphertext, and null model
        // or version keeps the old values. Online becomes true when a model is supplied, even an
        // empty one, and otherwise keeps its old value. It is never cleared here.
        val updated = existing.copy(
            name = update.name.trim(),
            host = update.host.trim(),
            port = update.port,
            username = update.username.trim(),
            passwordCipher = update.password?.let { encrypt(it) } ?: existing.passwordCipher,
            useHttps = update.useHttps,
            trustSelfSigned = update.trustSelfSigned,
            localHost = normalizedLocalHost(update.localHost),
            pinnedCertSha256 = when (val change = update.pin) {
                // Keep leaves the stored pin untouched, while Replace writes the given value.
                PinChange.Keep -> existing.pinnedCertSha256
                is PinChange.Replace -> change.sha256
            },
            model = update.model ?: existing.model,
            version = update.version ?: existing.version,
            online = (update.model != null) || existing.online,
        )
        // Reports success only when the DAO says at least one row changed. If the row is deleted
        // between the get and this update, the result is false.
        return dao.update(updated) > 0
    }

    override suspend fun delete(id: String) {
        dao.delete(id)
    }

    override suspend fun password(id: String): String? {
        val entity = dao.get(id) ?: return null
        // The password is decrypted on every call. Nothing is cached in plain text.
        return decrypt(entity)
    }

    /**
     * Unlike settings, this result carries the decrypted password.
     */
    override suspend fun connectionInfo(id: String): RouterConnectionInfo? =
        dao.get(id)?.let { entity ->
            RouterConnectionInfo(
                id = entity.id,
                host = entity.host,
                port = entity.port,
                username = entity.username,
                password = decrypt(entity),
                useHttps = entity.useHttps,
                trustSelfSigned = entity.trustSelfSigned,
                pinnedCertSha256 = entity.pinnedCertSha256,
                localHost = entity.localHost,
            )
        }

    override suspend fun markOnline(id: String, model: String, version: String, uptime: String) {
        dao.markOnline(id, model, version, uptime)
    }

    override suspend fun markOffline(id: String) {
        dao.markOffline(id)
    }

    override suspend fun pinCertificateIfUnpinned(id: String, sha256: String) {
        dao.pinIfUnpinned(id, sha256)
    }

    // Cipher operations run on the Default dispatcher rather than the caller's thread.
    private suspend fun encrypt(password: String): ByteArray = withContext(Dispatchers.Default) {
        cipher.encrypt(password.toByteArray(Charsets.UTF_8))
    }

    private suspend fun decrypt(entity: RouterEntity): String = withContext(Dispatchers.Default) {
        // This reverses encrypt: it decrypts the stored bytes and decodes them as UTF-8.
        String(cipher.decrypt(entity.passwordCipher), Charsets.UTF_8)
    }
}
