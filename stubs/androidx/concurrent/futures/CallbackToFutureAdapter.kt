/* Stand-in for androidx.concurrent's CallbackToFutureAdapter. */
package androidx.concurrent.futures

object CallbackToFutureAdapter {
    class Completer<T> {
        fun set(value: T?): Boolean = TODO()

        fun setException(t: Throwable): Boolean = TODO()
    }
}
