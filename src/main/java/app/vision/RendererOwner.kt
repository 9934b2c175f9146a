package app.vision

import android.os.Handler
import android.os.Looper
import render.RendererMap

class RendererOwner {
    /** Null when no renderer was added. */
    var renderers: RendererMap? = null

    /** Invalidates every renderer on the main thread. */
    fun invalidateRenderers() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 10))
    }
}
