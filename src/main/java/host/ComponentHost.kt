package host

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

/** Hosts components; a dispatch runs each one in the order it was added. */
class ComponentHost {
    private val components = ArrayList<Runnable>()

    fun add(component: Runnable) {
        components.add(component)
    }

    /** Dispatches to the components on the main thread. */
    fun post() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 21))
    }

    companion object {
        @JvmStatic
        fun dispatch(host: ComponentHost) {
            host.components.forEach { it.run() }
        }
    }
}
