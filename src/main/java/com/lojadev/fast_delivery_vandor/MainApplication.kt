package com.lojadev.fast_delivery_vandor

import android.app.Application
import androidx.lifecycle.L_2

/** The app: follows its activities' lifecycle from the start. */
class MainApplication : Application() {
    lateinit var processLifecycle: L_2

    override fun onCreate() {
        super.onCreate()
        processLifecycle = L_2.init(this)
    }
}
