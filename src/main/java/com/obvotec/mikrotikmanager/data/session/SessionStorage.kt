package com.obvotec.mikrotikmanager.data.session

import com.obvotec.mikrotikmanager.data.remote.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/** Armazenamento da sessão. */
interface SessionStorage {
    /** Fluxo reativo da sessão. */
    val session: Flow<Session?>

    /**
     * currentBlocking runs this inside runBlocking, so the calling thread stays blocked until it
     * returns.
     */
    suspend fun current(): Session?

    /** Leitura bloqueante para uso em contextos não-suspend. */
    @Throws(InterruptedException::class)
    fun currentBlocking(): Session? = runBlocking { current() }

    suspend fun save(session: Session)

    suspend fun updateUser(user: User)

    suspend fun clear()
}
