package queue

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable
import java.util.ArrayDeque

/** Work run in the order it was added, when the queue is drained. */
class WorkQueue {
    private val work = ArrayDeque<Runnable>()

    fun add(task: Runnable) {
        synchronized(work) { work.add(task) }
    }

    /** Runs the queued work in order until the queue is empty. */
    fun drain() {
        while (true) {
            val task = synchronized(work) { work.poll() } ?: return
            task.run()
        }
    }

    /** Drains this queue on the main thread. */
    fun post() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 2))
    }
}
