package app.vision

import callbacks.SwitchCallback
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

/** Analyses the newest frame; while one is analysed only the newest waits. */
class LatestFrameAnalyzer(executor: Executor, holder: SwitchCallback) : FrameAnalyzer(executor, holder) {
    val analyzerLock = Any()
    var postedImage: CameraFrame? = null
    var cachedImage: CameraFrame? = null

    /**
     * Analyses [frame] now, or keeps it as the one waiting while another is posted (closing the
     * one it replaces). Once the posted frame's future settles, TaskRunnable 0 takes the waiting
     * one; a frame whose analysis failed is closed.
     */
    fun analyzeImage(frame: CameraFrame) {
        synchronized(analyzerLock) {
            if (postedImage != null) {
                cachedImage?.close()
                cachedImage = frame
                return
            }
            postedImage = frame
            val future = analyze(frame)
            future.addListener({
                try {
                    future.get()
                } catch (e: ExecutionException) {
                    frame.close()
                }
                TaskRunnable(this, 0).run()
            }, Runnable::run)
        }
    }
}
