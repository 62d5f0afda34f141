package com.obvotec.mikrotikmanager.data.remote

import kotlinx.serialization.json.Json

/**
 * The one Json instance for backend bodies and the stored user. Keys the app does not know are
 * skipped, so a newer server does not break decoding.
 */
val apiJson: Json = Json { ignoreUnknownKeys = true }
