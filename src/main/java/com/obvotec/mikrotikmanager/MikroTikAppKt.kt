@file:JvmName("MikroTikAppKt")

package com.obvotec.mikrotikmanager

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.obvotec.mikrotikmanager.di.AppContainer

@Composable
fun appContainer(): AppContainer {
    val context = LocalContext.current
    // Goes through applicationContext because LocalContext may be an Activity or a wrapper.
    return (context.applicationContext as MikroTikApp).container
}
