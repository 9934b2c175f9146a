package scanner

import android.media.Image
import app.vision.AnalysisFrame
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Reports the barcodes of a scanned frame to Dart as "barcode" {barcodes: [{value, format}]};
 * a frame without barcodes reports nothing.
 */
class ScanSuccessHandler(val controller: ScannerController, val frame: AnalysisFrame, val image: Image, val kind: Int) {
    fun onSuccess(barcodes: List<Barcode>) {
        if (barcodes.isEmpty()) return
        controller.channel.invokeMethod(
            "barcode",
            mapOf("barcodes" to barcodes.map { mapOf("value" to it.rawValue, "format" to it.format) })
        )
    }
}
