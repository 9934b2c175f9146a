package workers

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable
import taskqueue.TaskQueue

/** Schedules [job] to run through its [queue]. */
class WorkerScheduler(private val job: Runnable) {
    val queue = TaskQueue()

    fun work() {
        job.run()
    }

    /** Puts the job on the queue from the main thread. */
    fun schedule() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 25))
    }
}
