package render

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

class RenderLoop {
    var isRunning = false
        private set

    fun start() {
        isRunning = true
    }

    /** Starts this loop on the main thread. */
    fun startLater() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 8))
    }
}
