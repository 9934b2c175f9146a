package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

/**
 * The lifecycle of the whole app: counts started (a) and resumed (b) activities and moves its
 * registry f to ON_START/ON_RESUME with the first one, and to ON_PAUSE/ON_STOP [TIMEOUT_MS]
 * after the last one paused, so a quick pause and resume (a rotation) dispatches nothing.
 * c and d tell that ON_PAUSE and ON_STOP were dispatched.
 */
class L_2 : LifecycleOwner {
    var a = 0
    var b = 0
    var c = true
    var d = true
    val f = ProcessRegistry(this)
    private val handler = Handler(Looper.getMainLooper())
    private val delayedPause = TaskRunnable(this, 18)

    override val lifecycle: Lifecycle get() = f

    fun activityStarted() {
        a++
        if (a == 1 && d) {
            f.e(Lifecycle.Event.ON_START)
            d = false
        }
    }

    fun activityResumed() {
        b++
        if (b == 1) {
            if (c) {
                f.e(Lifecycle.Event.ON_RESUME)
                c = false
            } else {
                handler.removeCallbacks(delayedPause)
            }
        }
    }

    fun activityPaused() {
        b--
        if (b == 0) handler.postDelayed(delayedPause, TIMEOUT_MS)
    }

    fun activityStopped() {
        a--
        if (a == 0 && c) {
            f.e(Lifecycle.Event.ON_STOP)
            d = true
        }
    }

    private fun attach(application: Application) {
        f.e(Lifecycle.Event.ON_CREATE)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) = activityStarted()
            override fun onActivityResumed(activity: Activity) = activityResumed()
            override fun onActivityPaused(activity: Activity) = activityPaused()
            override fun onActivityStopped(activity: Activity) = activityStopped()
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        const val TIMEOUT_MS = 700L

        /** Makes the app's lifecycle and follows [application]'s activities; call once when the app starts. */
        fun init(application: Application): L_2 = L_2().also { it.attach(application) }
    }
}
