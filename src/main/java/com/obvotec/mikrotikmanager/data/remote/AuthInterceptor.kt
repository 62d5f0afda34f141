package com.obvotec.mikrotikmanager.data.remote

import com.obvotec.mikrotikmanager.data.session.SessionStorage
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that adds the `Authorization: Bearer <accessToken>` header to
 * outgoing requests.
 *
 * When the request already carries an Authorization header or there is no token,
 * the request is forwarded unchanged.
 */
class AuthInterceptor(
    private val session: SessionStorage,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Respect an explicit Authorization header set by the caller.
        if (request.header("Authorization") != null) return chain.proceed(request)

        // Blocking read (interceptors run on OkHttp's thread, not a coroutine).
        val token = session.currentBlocking()?.accessToken
        // With no session or no access token, the request goes out without Authorization.
        if (token == null) return chain.proceed(request)

        // The caller's request is left unchanged; the header is set on a copy.
        return chain.proceed(request.withBearer(token))
    }

}
