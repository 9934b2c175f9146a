package concurrent

import android.app.Application
import recreate.RecreationCallbacks

/**
 * A step of an activity's relaunch, chosen by [kind]: 4 tells the callbacks [first] the token [second]
 * being relaunched; 5 unregisters the callbacks [second] from the application [first].
 */
class DispatchTask(val kind: Int, val first: Any, val second: Any) : Runnable {
    override fun run() {
        when (kind) {
            4 -> (first as RecreationCallbacks).currentlyRecreatingToken = second
            5 -> (first as Application).unregisterActivityLifecycleCallbacks(second as RecreationCallbacks)
            else -> throw IllegalArgumentException("Unknown dispatch kind $kind")
        }
    }
}
