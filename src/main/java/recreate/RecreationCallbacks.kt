package recreate

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

/**
 * Watches the relaunch of [activity] below Android P. When the old instance is destroyed without
 * having been started again and then pauses, ActivityThread would skip its stop: the stop is
 * queued at the front of the main queue, once, for the token being relaunched.
 */
class RecreationCallbacks(activity: Activity) : Application.ActivityLifecycleCallbacks {
    /** The token being relaunched, set by DispatchTask 4 once the relaunch is under way. */
    var currentlyRecreatingToken: Any? = null
    private var activity: Activity? = activity
    private val recreatingHashCode = activity.hashCode()
    private var started = false
    private var destroyed = false
    private var stopQueued = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        if (activity === this.activity) started = true
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {
        if (destroyed && !started && !stopQueued && queueStop(activity)) {
            stopQueued = true
            currentlyRecreatingToken = null
        }
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity === this.activity) {
            this.activity = null
            destroyed = true
        }
    }

    /** Queues ActivityThread's stop of [activity] when it is the instance being relaunched. */
    private fun queueStop(activity: Activity): Boolean = try {
        val token = RecreationReflection.tokenField.get(activity)
        if (token !== currentlyRecreatingToken || activity.hashCode() != recreatingHashCode) {
            false
        } else {
            val activityThread = RecreationReflection.mainThreadField.get(activity)
            RecreationReflection.mainHandler.postAtFrontOfQueue {
                try {
                    val stop3 = RecreationReflection.stopActivityMethod
                    if (stop3 != null) {
                        stop3.invoke(activityThread, token, false, "recreation")
                    } else {
                        RecreationReflection.stopActivityFallbackMethod!!.invoke(activityThread, token, false)
                    }
                } catch (t: Throwable) {
                    Log.e("RecreationCallbacks", "Stopping the relaunched activity failed", t)
                }
            }
            true
        }
    } catch (t: Throwable) {
        false
    }
}
