package com.obvotec.mikrotikmanager

import android.app.Application
import com.obvotec.mikrotikmanager.di.AppContainer

class MikroTikApp : Application() {
    /**
     * Built on first access; the default lazy lock gives one instance across threads.
     */
    val container: AppContainer by lazy { AppContainer(this) }
}
