package audio

import android.os.Handler
import android.os.Looper
import app.audio.context.PositionUpdater
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * The audio plugin. Dart sets a player's source, resumes and pauses it by playerId; while any
 * player plays, the PositionUpdater posted on handler (held in positionUpdater) reports their positions.
 */
class AudioPlugin(val channel: MethodChannel) : MethodChannel.MethodCallHandler {
    val handler = Handler(Looper.getMainLooper())
    var positionUpdater: Runnable? = null
    val players = ConcurrentHashMap<String, AudioPlayer>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method !in listOf("setSourceUrl", "resume", "pause")) {
            result.notImplemented()
            return
        }
        try {
            val playerId = call.argument<String>("playerId")!!
            val player = players.getOrPut(playerId) { AudioPlayer(PlayerEvents(channel, playerId), this) }
            when (call.method) {
                "setSourceUrl" -> player.setSource(call.argument<String>("url")!!)
                "resume" -> {
                    player.resume()
                    startUpdates()
                }
                "pause" -> player.pause()
            }
            result.success(1)
        } catch (e: Exception) {
            result.error("AndroidAudioError", e.message, null)
        }
    }

    /**
     * Posts a new updater on handler unless one runs. An updater that stops itself removes
     * positionUpdater's callbacks from handler but leaves it set, so "runs" means positionUpdater
     * is still queued on handler.
     */
    fun startUpdates() {
        val running = positionUpdater
        if (running != null && handler.hasCallbacks(running)) return
        val updater = PositionUpdater(players, channel, handler, this)
        positionUpdater = updater
        handler.post(updater)
    }
}
