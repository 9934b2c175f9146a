package scanner

import android.app.Activity
import app.vision.LatestFrameAnalyzer
import callbacks.SwitchCallback
import camera.PictureCamera
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import options.DetectionSpeed

/**
 * The barcode scanner plugin. "start" {picture, speed, timeout} points the camera at the picture
 * file and sends each frame's barcodes to Dart ("barcode"), and scan failures ("error");
 * speed is a DetectionSpeed name (default NORMAL), timeout the ms a NORMAL scan blocks the next
 * (default 250). "stop" ends it.
 */
class ScannerController(val activity: Activity, val channel: MethodChannel) : MethodChannel.MethodCallHandler {
    var detectionSpeed = DetectionSpeed.NORMAL
    var isBusy = false
    var barcodeScanner: BarcodeScanner? = null
    var detectionTimeout = 250L
    var camera: PictureCamera? = null
    var analyzer: LatestFrameAnalyzer? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> start(call, result)
            "stop" -> {
                stop()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun start(call: MethodCall, result: MethodChannel.Result) {
        if (camera != null) {
            result.error("ALREADY_STARTED", "The scanner is already started", null)
            return
        }
        val speed = call.argument<String>("speed")?.uppercase() ?: DetectionSpeed.NORMAL.name
        if (DetectionSpeed.entries.none { it.name == speed }) {
            result.error("INVALID_SPEED", "Unknown detection speed $speed", null)
            return
        }
        val started = try {
            PictureCamera(call.argument<String>("picture") ?: throw IllegalArgumentException("No picture"))
        } catch (e: Exception) {
            result.error("CAMERA_ERROR", e.message, null)
            return
        }
        detectionSpeed = DetectionSpeed.valueOf(speed)
        detectionTimeout = call.argument<Number>("timeout")?.toLong() ?: 250L
        barcodeScanner = BarcodeScanning.getClient()
        val frames = LatestFrameAnalyzer(activity.mainExecutor, SwitchCallback(ScanCallback(this), SwitchCallback.ANALYZER))
        analyzer = frames
        camera = started
        started.start(frames)
        result.success(null)
    }

    /** Stops the camera, detaches the analyzer and closes the scanner. */
    private fun stop() {
        camera?.stop()
        camera = null
        analyzer?.isAttached = false
        analyzer = null
        barcodeScanner?.close()
        barcodeScanner = null
    }
}
