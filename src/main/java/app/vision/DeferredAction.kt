package app.vision

import android.os.Handler
import android.os.Looper

/** An [action] put off to a later turn of the main thread. */
class DeferredAction(private val action: Runnable) {
    fun perform() {
        action.run()
    }

    fun post() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 1))
    }
}
