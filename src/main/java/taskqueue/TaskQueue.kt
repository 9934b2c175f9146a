package taskqueue

class TaskQueue {
    fun enqueue(task: Runnable) {
        TODO()
    }
}
