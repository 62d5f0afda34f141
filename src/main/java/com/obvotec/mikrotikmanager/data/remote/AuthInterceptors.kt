package com.obvotec.mikrotikmanager.data.remote

import okhttp3.Request

/**
 * withBearer uses header(), which replaces any existing Authorization value rather than adding
 * another.
 */
private const val AUTHORIZATION = "Authorization"

/** A copy of this request with `Authorization: Bearer <token>` set. */
fun Request.withBearer(token: String): Request =
    newBuilder().header(AUTHORIZATION, "Bearer $token").build()
