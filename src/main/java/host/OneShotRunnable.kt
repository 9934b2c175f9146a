package host

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

/** Runs [pending] once; it stays pending when it throws. */
class OneShotRunnable(var pending: Runnable?) {
    fun post() {
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 20))
    }
}
