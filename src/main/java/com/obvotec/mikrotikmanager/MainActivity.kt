/*
 * Shows the app's Compose UI. It reads the current session once from the container's session store
 * and turns it into a start route with startDestinationFor, showing a blank background until that
 * route is known. The navigation host then starts there and receives the session flow.
 */
package com.obvotec.mikrotikmanager

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import com.obvotec.mikrotikmanager.ui.navigation.AppNavHost
import com.obvotec.mikrotikmanager.ui.navigation.startDestinationFor
import com.obvotec.mikrotikmanager.ui.theme.MikroTikTheme
import com.obvotec.mikrotikmanager.ui.theme.MtColors

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as MikroTikApp).container
        setContent {
            MikroTikTheme {
                // produceState starts at null and fills in the route from a coroutine, so null
                // here means the lookup has not finished yet.
                val startDestination = produceState<String?>(null) {
                    value = startDestinationFor(container.sessionStore.current())
                }.value

                if (startDestination == null) {
                    Box(Modifier.fillMaxSize().background(MtColors.bg))
                } else {
                    AppNavHost(
                        startDestination = startDestination,
                        sessionFlow = container.sessionStore.session,
                    )
                }
            }
        }
    }
}
