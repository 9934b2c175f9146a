package playback

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The playback plugin. */
class PlaybackPlugin(val context: Context, val channel: MethodChannel) : MethodChannel.MethodCallHandler {
    var pendingResult: MethodChannel.Result? = null
    var pendingSource: String? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }

    companion object {
        var player: PlaybackPlayer? = null
    }
}
