package com.lojadev.fast_delivery_vandor

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner

/** The app: follows its activities' lifecycle from the start. */
class MainApplication : Application() {
    lateinit var processLifecycle: ProcessLifecycleOwner

    override fun onCreate() {
        super.onCreate()
        processLifecycle = ProcessLifecycleOwner.init(this)
    }
}
