package androidx.camera.core.impl

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

/** A camera callback: a() runs [callback]. */
class i_2(private val callback: Runnable) {
    fun a() {
        callback.run()
    }

    /** Runs the callback on the main thread. */
    fun post() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 27))
    }
}
