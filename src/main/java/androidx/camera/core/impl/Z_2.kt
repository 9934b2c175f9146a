package androidx.camera.core.impl

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

/** A camera source: a() runs [update]. */
class Z_2(private val update: Runnable) {
    fun a() {
        update.run()
    }

    /** Runs the update on the main thread; the task keeps only this source, not [options]. */
    fun post(options: b0_2) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, options))
    }
}
