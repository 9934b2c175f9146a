package recreate

import android.app.Activity
import app.vision.TaskRunnable

object ActivityRecreator {
    /** Recreates [activity] on the main thread unless it is finishing by then. */
    fun recreate(activity: Activity) {
        RecreationReflection.mainHandler.post(TaskRunnable(activity, 12))
    }
}
