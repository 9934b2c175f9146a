/*
 * Stand-in for androidx.concurrent's CallbackToFutureAdapter: getFuture hands a resolver the
 * completer of a new future; the future is a java.util.concurrent Future whose listeners run on
 * their executors once it settles.
 */
package androidx.concurrent.futures

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Future

object CallbackToFutureAdapter {
    fun interface Resolver<T> {
        fun attachCompleter(completer: Completer<T>): Any?
    }

    /** The future getFuture returns. */
    class SafeFuture<T> internal constructor(private val delegate: CompletableFuture<T>) : Future<T> by delegate {
        fun addListener(listener: Runnable, executor: Executor) {
            delegate.whenComplete { _, _ -> executor.execute(listener) }
        }
    }

    /** Settles its future once; later calls return false. */
    class Completer<T> internal constructor(private val future: CompletableFuture<T>) {
        fun set(value: T?): Boolean = future.complete(value)

        fun setException(t: Throwable): Boolean = future.completeExceptionally(t)
    }

    /** A resolver that throws fails the future with what it threw. */
    @JvmStatic
    fun <T> getFuture(resolver: Resolver<T>): SafeFuture<T> {
        val future = CompletableFuture<T>()
        try {
            resolver.attachCompleter(Completer(future))
        } catch (e: Exception) {
            future.completeExceptionally(e)
        }
        return SafeFuture(future)
    }
}
