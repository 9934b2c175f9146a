package taskqueue

import java.util.concurrent.Executors

/** Runs tasks one at a time, in the order enqueued, on its own background thread. */
class TaskQueue {
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "TaskQueue").apply { isDaemon = true }
    }

    fun enqueue(task: Runnable) {
        executor.execute(task)
    }
}
