package androidx.camera.core.impl

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

/** A camera callback: b() runs [callback]. */
class E_2(private val callback: Runnable) {
    fun b() {
        callback.run()
    }

    /** Runs the callback on the main thread. */
    fun post() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 9))
    }
}
