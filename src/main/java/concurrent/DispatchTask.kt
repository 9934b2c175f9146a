package concurrent

import android.app.Application
import recreate.RecreationCallbacks

/**
 * A step of an activity's relaunch, chosen by [kind]: 4 tells the callbacks [a] the token [b]
 * being relaunched; 5 unregisters the callbacks [b] from the application [a].
 */
class DispatchTask(val kind: Int, val a: Any, val b: Any) : Runnable {
    override fun run() {
        when (kind) {
            4 -> (a as RecreationCallbacks).currentlyRecreatingToken = b
            5 -> (a as Application).unregisterActivityLifecycleCallbacks(b as RecreationCallbacks)
            else -> throw IllegalArgumentException("Unknown dispatch kind $kind")
        }
    }
}
