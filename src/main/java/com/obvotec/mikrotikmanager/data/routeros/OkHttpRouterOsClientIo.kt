package com.obvotec.mikrotikmanager.data.routeros

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the real I/O block off the caller's thread and maps any thrown failure into a
// RosResult so every public suspend fun in this wrapper returns a result rather than
// throwing.
internal suspend fun <T> ioBlock(block: suspend () -> RosResult<T>): RosResult<T> =
    withContext(Dispatchers.IO) {
        try {
            block()
        } catch (e: IOException) {
            RosResult.Err(OkHttpRouterOsClient.mapIoError(e))
        } catch (e: RuntimeException) {
            RosResult.Err(RosError.Unknown(e.message))
        }
    }
