package concurrent

class DispatchTask(val kind: Int, val a: Any, val b: Any) : Runnable {
    override fun run() {
        TODO()
    }
}
