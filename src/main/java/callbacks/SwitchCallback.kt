package callbacks

import app.vision.AnalysisFrame
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import scanner.ScanSuccessHandler
import workers.WorkerScheduler

/**
 * One class for several callbacks, chosen by [id]: 16 success (a ScanSuccessHandler), 17 complete
 * (closes an AnalysisFrame), 28 a scheduler's work, and [ANALYZER], the holder through which a
 * frame analyzer reaches its ScanCallback.
 */
class SwitchCallback(val target: Any, val id: Int) :
    OnSuccessListener<Any?>, OnCompleteListener<Any?>, Runnable {

    companion object {
        const val ANALYZER = 18
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        (target as ScanSuccessHandler).onSuccess(result as List<Barcode>)
    }

    override fun onComplete(task: Task<out Any?>) {
        (target as AnalysisFrame).close()
    }

    override fun run() {
        (target as WorkerScheduler).work()
    }
}
