/*
 * Turns each ApiError case into the text the auth screens show. A rate-limit wait goes through
 * formatSeconds so it reads as seconds or minutes:seconds. Cases that carry an optional server
 * message fall back to a fixed line when it is null.
 */
package com.obvotec.mikrotikmanager.ui.screens.auth

import com.obvotec.mikrotikmanager.data.remote.ApiError

/**
 * Maps a typed [ApiError] to a user-facing line. Server-supplied messages are used
 * where present, with a generic line as the fallback.
 */
internal fun ApiError.userMessage(): String = when (this) {
    ApiError.InvalidPhone -> "That isn’t a valid Iranian mobile number."
    ApiError.InvalidCode -> "That code isn’t right. Check the SMS and try again."
    // Unlike the wrong-code case, this tells the user to request a new code rather than recheck
    // the SMS.
    ApiError.CodeExpired -> "This code has expired. Tap Resend to get a new one."
    is ApiError.RateLimited -> if (retryAfterSeconds > 0) {
        "Too many attempts. Try again in ${formatSeconds(retryAfterSeconds)}."
    } else {
        "Too many attempts. Try again in a moment."
    }
    ApiError.SmsFailed -> "We couldn’t send the SMS right now. Try again in a minute."
    ApiError.Unauthorized -> "Your session expired. Sign in again."
    ApiError.ProfileRequired -> "Finish creating your account first."
    is ApiError.InvalidRequest -> message ?: "Please check the details and try again."
    is ApiError.Assistant -> message ?: "The assistant couldn’t answer. Try again."
    is ApiError.Network -> "Can’t reach the server. Check your connection or server address."
    is ApiError.Unknown -> "Something went wrong on the server (HTTP $status). Try again."
}

/**
 * Under a minute it shows bare seconds, otherwise minutes and zero-padded seconds: 45 gives "45s",
 * and 125 gives 125/60=2 and 125%60=5, so "2:05".
 */
fun formatSeconds(total: Int): String = if (total < 60) {
    "${total}s"
} else {
    "%d:%02d".format(total / 60, total % 60)
}
