package scanner

import android.app.Activity
import com.google.mlkit.vision.barcode.BarcodeScanner
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import options.DetectionSpeed

/** The barcode scanner plugin. */
class ScannerController(val activity: Activity, val channel: MethodChannel) : MethodChannel.MethodCallHandler {
    var detectionSpeed = DetectionSpeed.NORMAL
    var isBusy = false
    var barcodeScanner: BarcodeScanner? = null
    var detectionTimeout = 250L

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
