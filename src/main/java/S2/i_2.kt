package S2

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

/** The audio plugin. */
class i_2(val context: Context, val channel: MethodChannel) : MethodChannel.MethodCallHandler {
    val B = Handler(Looper.getMainLooper())
    var O: Runnable? = null
    val players = ConcurrentHashMap<String, T2.m_2>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
