package concurrent

class CancellableFuture {
    fun cancel(mayInterruptIfRunning: Boolean): Boolean = TODO()
}
