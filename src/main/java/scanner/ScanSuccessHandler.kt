package scanner

import android.media.Image
import app.vision.AnalysisFrame
import com.google.mlkit.vision.barcode.common.Barcode

/** Reports the barcodes of a scanned frame. */
class ScanSuccessHandler(val controller: ScannerController, val frame: AnalysisFrame, val image: Image, val kind: Int) {
    fun onSuccess(barcodes: List<Barcode>) {
        TODO()
    }
}
