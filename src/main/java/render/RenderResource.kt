package render

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

/** What a renderer draws into; closed once it is no longer used. */
class RenderResource : AutoCloseable {
    var isClosed = false
        private set

    override fun close() {
        isClosed = true
    }

    /** Closes this resource on the main thread. */
    fun closeLater() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 5))
    }
}
