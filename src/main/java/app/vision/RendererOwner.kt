package app.vision

import android.os.Handler
import android.os.Looper
import render.RendererMap

class RendererOwner {
    /** A [RendererMap], or null when no renderer was added. */
    var renderers: Any? = null

    /** Invalidates every renderer on the main thread. */
    fun invalidateRenderers() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 10))
    }
}
