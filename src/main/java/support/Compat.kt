package support

import android.os.Looper

object Compat {
    /** Throws unless called on the main looper's thread. */
    fun checkMainThread() {
        check(Looper.getMainLooper().thread === Thread.currentThread()) { "Must be called on the main thread" }
    }
}
