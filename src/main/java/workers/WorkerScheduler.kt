package workers

class WorkerScheduler {
    var queue: Any? = null

    fun work() {
        TODO()
    }
}
