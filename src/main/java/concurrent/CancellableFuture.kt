package concurrent

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable
import java.util.concurrent.Future

/** A [future] that can be cancelled from a posted task. */
class CancellableFuture(private val future: Future<*>) {
    fun cancel(mayInterruptIfRunning: Boolean): Boolean = future.cancel(mayInterruptIfRunning)

    /** Cancels the future on the main thread. */
    fun cancelLater() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 17))
    }
}
