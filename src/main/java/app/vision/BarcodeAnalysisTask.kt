/*
 * Runs one camera frame through barcode detection when the frame analyzer is still attached, and
 * otherwise fails the caller's future with AnalysisCanceledException. It builds the frame's image
 * info, clamps the requested crop to the frame bounds, then hands the frame's media image to the
 * controller's ML Kit BarcodeScanner. In NORMAL detection speed the controller's isBusy flag gates
 * frames: it is set here and cleared by a TaskRunnable with id 22 posted on the main looper after
 * detectionTimeout. The completer is completed in every branch.
 */
package app.vision

import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import callbacks.SwitchCallback
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import errors.AnalysisCanceledException
import options.DetectionSpeed
import scanner.ScanCallback
import scanner.ScanSuccessHandler
import scanner.ScannerController

/**
 * frame supplies the tag bundle and timestamp, imageProxy is the frame actually wrapped for
 * analysis, holder.target must be a ScanCallback, and completer receives the outcome.
 */
class BarcodeAnalysisTask(
    val analysis: FrameAnalyzer,
    val frame: CameraFrame,
    val matrix: Matrix,
    val imageProxy: CameraFrame,
    val cropRect: Rect,
    val holder: SwitchCallback,
    val completer: CallbackToFutureAdapter.Completer<Void>
) : Runnable {
    override fun run() {
        if (analysis.isAttached) {
            // Rotation is 0 when output rotation is enabled and the analyzer's relative rotation
            // otherwise; InputImage.fromMediaImage later reads this value to orient detection.
            val analyzerImageInfo: FrameInfo = FrameInfo(
                frame.getImageInfo().getTagBundle(),
                frame.getImageInfo().getTimestamp(),
                if (analysis.isOutputRotationEnabled) 0 else analysis.relativeRotation,
                matrix
            )
            val analysisImage: AnalysisFrame =
                AnalysisFrame(imageProxy, null, analyzerImageInfo)

            // An empty cropRect leaves the frame's crop as it was.
            if (!cropRect.isEmpty) {
                // intersect mutates the Rect, so it works on a copy. A crop of (-10,-10,50,50) on
                // a 640x480 frame becomes (0,0,50,50), while (700,0,800,100) has no overlap and
                // becomes empty.
                val rect: Rect = Rect(cropRect)
                if (!rect.intersect(0, 0, analysisImage.width, analysisImage.height)) {
                    rect.setEmpty()
                }
                synchronized(analysisImage.lock) { analysisImage.cropRect = rect }
            }

            // The cast throws ClassCastException if holder.target is not a ScanCallback.
            val scanner: ScanCallback = holder.target as ScanCallback
            // Without a media image no scan is attempted, but the future is still completed below.
            val image: Image? = analysisImage.delegate.getImage()
            if (image != null) {
                val inputImage = InputImage.fromMediaImage(image, analysisImage.imageInfo.getRotationDegrees())
                val controller: ScannerController = scanner.controller
                val speed: DetectionSpeed = controller.detectionSpeed
                // A busy controller in NORMAL mode drops this frame at once by closing it.
                if (speed == DetectionSpeed.NORMAL && controller.isBusy) {
                    analysisImage.close()
                } else {
                    // In NORMAL mode further frames are dropped until the delayed reset clears the flag
                    if (speed == DetectionSpeed.NORMAL) {
                        controller.isBusy = true
                    }
                    val barcodeScanner: BarcodeScanner? = controller.barcodeScanner
                    if (barcodeScanner != null) {
                        val task = barcodeScanner.process(inputImage)
                        val successHandler = ScanSuccessHandler(controller, analysisImage, image, 0)
                        // The success, failure and completion listeners all get this frame's
                        // controller or analysis frame.
                        task.addOnSuccessListener(SwitchCallback(successHandler, 16))
                            .addOnFailureListener(ScanCallback(controller))
                            .addOnCompleteListener(SwitchCallback(analysisImage, 17))
                    }
                    // The reset is posted even when barcodeScanner is null, so the busy flag set
                    // above is always cleared after detectionTimeout.
                    if (controller.detectionSpeed == DetectionSpeed.NORMAL) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            TaskRunnable(controller, 22),
                            controller.detectionTimeout
                        )
                    }
                }
            }
            // Completion only means the frame was handed off or dropped; scan results arrive later
            // through the listeners.
            completer.set(null)
        } else {
            completer.setException(AnalysisCanceledException("ImageAnalysis is detached"))
        }
    }

}
