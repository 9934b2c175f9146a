package scanner

import com.google.android.gms.tasks.OnFailureListener

/** Reports a failed scan. */
class ScanCallback(val controller: ScannerController) : OnFailureListener {
    override fun onFailure(e: Exception) {
        TODO()
    }
}
