package app.vision

import android.graphics.Rect
import androidx.concurrent.futures.CallbackToFutureAdapter
import callbacks.SwitchCallback
import java.util.concurrent.Executor

/** Analyses camera frames on [executor]; [holder] holds the ScanCallback that reaches the controller. */
abstract class FrameAnalyzer(val executor: Executor, val holder: SwitchCallback) {
    @Volatile var isAttached = true
    var isOutputRotationEnabled = false
    var relativeRotation = 0

    /**
     * Runs [frame] through BarcodeAnalysisTask on [executor]; the future settles once the scan is
     * handed off, or fails when the analyzer is detached.
     */
    fun analyze(frame: CameraFrame): CallbackToFutureAdapter.SafeFuture<Void> =
        CallbackToFutureAdapter.getFuture { completer ->
            executor.execute(
                BarcodeAnalysisTask(
                    this, frame, frame.getImageInfo().sensorToBufferTransform, frame, Rect(), holder, completer
                )
            )
            "analyzeImage"
        }
}
