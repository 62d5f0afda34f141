package com.obvotec.mikrotikmanager.data.session

import com.obvotec.mikrotikmanager.data.remote.User

/** Sessão autenticada: tokens da API + o usuário logado. */
data class Session(
    val accessToken: String,
    val refreshToken: String,
    val user: User,
)
