package queue

class WorkQueue {
    fun drain() {
        TODO()
    }
}
