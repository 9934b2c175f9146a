package messaging

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.vision.TaskRunnable

/** Runs [refresh] on each message 1 it gets. */
class RefreshHandler(looper: Looper, private val refresh: Runnable) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        if (msg.what == 1) {
            refresh.run()
        }
    }

    /** Posts the task that asks this handler for a refresh. */
    fun requestRefresh() {
        post(TaskRunnable(this, 4))
    }
}
