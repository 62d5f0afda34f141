/*
 * Holds one app-wide AppContainer, built lazily on first access, and lets composables reach it
 * through the application context.
 */
package com.obvotec.mikrotikmanager

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.obvotec.mikrotikmanager.di.AppContainer

class MikroTikApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}

@Composable
fun appContainer(): AppContainer {
    val context = LocalContext.current
    return (context.applicationContext as MikroTikApp).container
}
