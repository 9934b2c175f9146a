package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

/**
 * The lifecycle of the whole app: counts started and resumed activities and moves its
 * registry to ON_START/ON_RESUME with the first one, and to ON_PAUSE/ON_STOP [TIMEOUT_MS]
 * after the last one paused, so a quick pause and resume (a rotation) dispatches nothing.
 * pauseSent and stopSent tell that ON_PAUSE and ON_STOP were dispatched.
 */
class ProcessLifecycleOwner : LifecycleOwner {
    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = true
    var stopSent = true
    val registry = ProcessRegistry(this)
    private val handler = Handler(Looper.getMainLooper())
    private val delayedPause = TaskRunnable(this, 18)

    override val lifecycle: Lifecycle get() = registry

    fun activityStarted() {
        startedCounter++
        if (startedCounter == 1 && stopSent) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            stopSent = false
        }
    }

    fun activityResumed() {
        resumedCounter++
        if (resumedCounter == 1) {
            if (pauseSent) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                pauseSent = false
            } else {
                handler.removeCallbacks(delayedPause)
            }
        }
    }

    fun activityPaused() {
        resumedCounter--
        if (resumedCounter == 0) handler.postDelayed(delayedPause, TIMEOUT_MS)
    }

    fun activityStopped() {
        startedCounter--
        if (startedCounter == 0 && pauseSent) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            stopSent = true
        }
    }

    private fun attach(application: Application) {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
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
        fun init(application: Application): ProcessLifecycleOwner = ProcessLifecycleOwner().also { it.attach(application) }
    }
}
