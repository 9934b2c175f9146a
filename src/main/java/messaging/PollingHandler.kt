package messaging

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.vision.TaskRunnable

/** Runs [poll] on each message 1 it gets. */
class PollingHandler(looper: Looper, private val poll: Runnable) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        if (msg.what == 1) {
            poll.run()
        }
    }

    /** Posts the task that asks this handler for a poll. */
    fun requestPoll() {
        post(TaskRunnable(this, 3))
    }
}
