package com.obvotec.mikrotikmanager.data.session

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** URL do servidor informada pelo usuário: valida, normaliza (tira barras finais) e decide se o esquema exige HTTPS. */
object ServerUrls {
    /**
     * Devolve a URL normalizada, ou `null` se inválida. Sem `allowHttp` só HTTPS é aceito;
     * `http` só passa com `allowHttp`.
     */
    fun normalize(input: String, allowHttp: Boolean): String? {
        val normalized = input.trim().trimEnd('/')
        if (normalized.isEmpty()) return null
        // toHttpUrlOrNull only parses http and https, so any other scheme already returns null
        // here.
        val url = normalized.toHttpUrlOrNull() ?: return null
        val isHttps = url.scheme == "https"
        if (!isHttps && !allowHttp) return null
        // Só scheme+host+porta+path: sem query/fragment.
        if (url.query != null || url.fragment != null) return null
        // Returns the trimmed input text itself, not OkHttp's re-serialized form of url.
        return normalized
    }
}
