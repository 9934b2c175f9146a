package playback

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The playback plugin. "play" {source} keeps the source and the reply pending and posts
 * TaskRunnable(this, 13) on the main looper, which stops the current player and plays the source.
 */
class PlaybackPlugin(val channel: MethodChannel) : MethodChannel.MethodCallHandler {
    var pendingResult: MethodChannel.Result? = null
    var pendingSource: String? = null
    val handler = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "play") {
            result.notImplemented()
            return
        }
        // One player for all plays, so the next play stops the one that plays.
        if (player == null) player = PlaybackPlayer()
        pendingSource = call.argument<String>("source")
        pendingResult = result
        handler.post(TaskRunnable(this, 13))
    }

    companion object {
        var player: PlaybackPlayer? = null
    }
}
