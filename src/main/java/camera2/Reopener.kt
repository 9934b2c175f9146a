package camera2

import app.vision.TaskRunnable

/** Reopens [camera] after an error: moves it to REOPENING and posts a [ScheduledReopen] after [DELAY_MS]. */
class Reopener(val camera: Camera) {
    var pending: ScheduledReopen? = null

    /** Whether the camera may be opened at once rather than waiting for availability: it is free. */
    fun canOpenNow(): Boolean = camera.available

    fun schedule() {
        camera.state = OpenState.REOPENING
        val reopen = ScheduledReopen(this)
        pending = reopen
        camera.handler.postDelayed(TaskRunnable(reopen, REOPEN_TASK), DELAY_MS)
    }

    /** Cancels the pending reopen, if any. */
    fun cancel() {
        pending?.isCancelled = true
        pending = null
    }

    companion object {
        const val DELAY_MS = 700L

        /** Any id outside TaskRunnable's numbered cases runs a reopen. */
        const val REOPEN_TASK = 99
    }
}
