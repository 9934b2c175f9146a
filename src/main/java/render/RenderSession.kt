package render

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

/** Draws frames into [resource] until it is released. */
class RenderSession(val resource: RenderResource) {
    var isReleased = false
    var frames = 0
        private set

    /** Draws a frame, or, once released, closes the resource. */
    fun update() {
        if (isReleased) {
            resource.close()
            return
        }
        frames++
    }

    /** Releases this session on the main thread: its last update closes the resource. */
    fun release() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 6))
    }
}
