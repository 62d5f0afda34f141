@file:JvmName("SessionStoreKt")

package com.obvotec.mikrotikmanager.data.session

import com.obvotec.mikrotikmanager.data.remote.AuthTokens

/** Adapts [AuthTokens] to the persisted [Session] shape. */
fun AuthTokens.toSession(): Session = Session(accessToken, refreshToken, user)
