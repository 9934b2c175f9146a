package app.vision

import android.os.Handler
import android.os.Looper
import render.RenderResource

/** Resources waiting to be released together. */
class PendingRelease {
    private val resources = ArrayList<RenderResource>()

    fun add(resource: RenderResource) {
        resources.add(resource)
    }

    /** Closes every waiting resource. */
    fun execute() {
        resources.forEach { it.close() }
        resources.clear()
    }

    /** Releases the waiting resources on the main thread. */
    fun schedule() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 7))
    }
}
