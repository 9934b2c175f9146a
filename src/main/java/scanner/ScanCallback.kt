package scanner

import com.google.android.gms.tasks.OnFailureListener

/** Reports a failed scan to Dart as "error" with the failure's message. */
class ScanCallback(val controller: ScannerController) : OnFailureListener {
    override fun onFailure(e: Exception) {
        controller.channel.invokeMethod("error", mapOf("message" to (e.message ?: e.toString())))
    }
}
