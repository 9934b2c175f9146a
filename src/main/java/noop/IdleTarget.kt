package noop

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

/** A target whose task does nothing. */
class IdleTarget {
    fun post() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 14))
    }
}
