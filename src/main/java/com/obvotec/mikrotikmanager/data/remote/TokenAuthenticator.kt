package com.obvotec.mikrotikmanager.data.remote

import com.obvotec.mikrotikmanager.data.session.Session
import com.obvotec.mikrotikmanager.data.session.SessionStorage
import com.obvotec.mikrotikmanager.data.session.toSession
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp authenticator for 401 responses. It refreshes the token once and retries the original
 * request, all under a mutex so a burst of parallel calls triggers a single refresh. If the refresh
 * fails with a non-transient error the stored session is cleared; any failed refresh returns null.
 */
class TokenAuthenticator(
    private val session: SessionStorage,
    private val refresh: suspend (refreshToken: String) -> ApiResult<AuthTokens>,
) : Authenticator {

    private val mutex = Mutex()

    override fun authenticate(route: Route?, response: Response): Request? {
        // Requests sent without a token get no refresh; null hands the 401 back.
        val failedAuth = response.request.header("Authorization") ?: return null
        // The bare token is compared with the stored one to tell whether another caller already
        // refreshed.
        val failedToken = failedAuth.removePrefix("Bearer ")

        // Do not loop: if the retried request also 401s, give up.
        if (response.priorResponse != null) return null

        // OkHttp calls authenticate synchronously, so this thread blocks until the refresh
        // finishes.
        return runBlocking { refreshAndRetry(response.request, failedToken) }
    }

    internal suspend fun refreshAndRetry(request: Request, failedToken: String): Request? =
        mutex.withLock {
            val current: Session = session.current() ?: return null
            // A concurrent caller already refreshed: reuse the new token.
            if (current.accessToken != failedToken) {
                return request.withBearer(current.accessToken)
            }
            when (val result = refresh(current.refreshToken)) {
                is ApiResult.Ok -> {
                    // Saving before the lock is released lets callers waiting on the mutex see the
                    // new token at the check above and skip a second refresh.
                    session.save(result.value.toSession())
                    request.withBearer(result.value.accessToken)
                }
                // Transient failures keep the session; any other error clears it.
                is ApiResult.Err -> {
                    if (!result.error.isTransient()) session.clear()
                    null
                }
            }
        }
}
