package com.obvotec.mikrotikmanager.data.routeros

import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * TLS helpers for talking to routers.
 *
 * Two modes:
 *
 * **Verify CA** — the system trust store (or the given trust manager)
 * validates the chain, and optionally the certificate is checked against
 * the given hostname instead of the connected host.
 *
 * **Trust self-signed** — accept whatever certificate the router presents
 * and skip hostname verification.
 *
 * In both modes, when a fingerprint is pinned, the leaf certificate's
 * SHA-256 must match it or the handshake fails with [PinMismatchException].
 */
object RouterTls {
    /**
     * Mutates [builder] to enforce TLS against the router.
     *
     * When [useHttps] is false this is a no-op.
     */
    fun apply(
        builder: OkHttpClient.Builder,
        useHttps: Boolean,
        trustSelfSigned: Boolean,
        pinnedSha256: String?,
        verifyHostname: String? = null,
        systemTrustManager: X509TrustManager? = null,
    ): OkHttpClient.Builder {
        if (!useHttps) return builder

        val pinned = pinnedSha256?.let(::normalizeFingerprint)?.takeIf(String::isNotEmpty)
        return if (trustSelfSigned) {
            val tm = PinningTrustManager(delegate = null, pinned = pinned)
            val sslContext = sslContext(tm)
            builder
                .sslSocketFactory(sslContext.socketFactory, tm)
                .hostnameVerifier { _, _ -> true }
        } else {
            val tm = PinningTrustManager(
                delegate = systemTrustManager ?: systemTrustManager(),
                pinned = pinned,
            )
            val sslContext = sslContext(tm)
            val applied = builder.sslSocketFactory(sslContext.socketFactory, tm)
            if (!verifyHostname.isNullOrBlank()) {
                val forced = verifyHostname.trim()
                applied.hostnameVerifier { _, session ->
                    OkHostnameVerifier.verify(forced, session)
                }
            }
            applied
        }
    }

    /** Exposes the SHA-256 fingerprint of a certificate in lowercase hex, no separators. */
    fun sha256(cert: Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) sb.append("%02x".format(b))
        return sb.toString()
    }

    /** Accept any of `AA:BB:CC:…`, `aabbcc…`, or `AA BB CC …` forms. */
    fun normalizeFingerprint(fp: String): String =
        fp.filter(Char::isLetterOrDigit).lowercase()

    /** [CertificateException] thrown when a pinned cert drifts. */
    class PinMismatchException(
        val expectedSha256: String,
        val actualSha256: String,
    ) : CertificateException(
        "Router certificate changed: expected $expectedSha256, got $actualSha256",
    )

    /** Response header carrying the SHA-256 fingerprint of the router's leaf certificate. */
    const val CERT_HEADER = "X-Mtm-Leaf-Cert-Sha256"

    /**
     * Interceptor that copies the leaf-cert fingerprint of the TLS session
     * into the [CERT_HEADER] response header.
     */
    object LeafCertificateInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            val socket = chain.connection()?.socket() as? SSLSocket ?: return response
            val leaf = runCatching {
                socket.session.peerCertificates.firstOrNull()
            }.getOrNull() ?: return response
            return response.newBuilder()
                .header(CERT_HEADER, sha256(leaf))
                .build()
        }
    }

    private class PinningTrustManager(
        private val delegate: X509TrustManager?,
        private val pinned: String?,
    ) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("Client certificates are not supported")
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            if (chain.isNullOrEmpty()) throw CertificateException("Empty certificate chain")
            delegate?.checkServerTrusted(chain, authType)
            pinned?.let { expected ->
                val actual = sha256(chain[0])
                if (actual != expected) throw PinMismatchException(expected, actual)
            }
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> =
            delegate?.acceptedIssuers ?: emptyArray()
    }

    private fun sslContext(tm: X509TrustManager): SSLContext =
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(tm), SecureRandom())
        }

    private fun systemTrustManager(): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
