package S2

import android.os.Handler
import android.os.Looper
import app.audio.context.PositionUpdater
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * The audio plugin. Dart sets a player's source, resumes and pauses it by playerId; while any
 * player plays, the PositionUpdater posted on B (held in O) reports their positions.
 */
class i_2(val channel: MethodChannel) : MethodChannel.MethodCallHandler {
    val B = Handler(Looper.getMainLooper())
    var O: Runnable? = null
    val players = ConcurrentHashMap<String, T2.m_2>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method !in listOf("setSourceUrl", "resume", "pause")) {
            result.notImplemented()
            return
        }
        try {
            val playerId = call.argument<String>("playerId")!!
            val player = players.getOrPut(playerId) { T2.m_2(T2.PlayerEvents(channel, playerId), this) }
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
     * Posts a new updater on B unless one runs. An updater that stops itself removes O's
     * callbacks from B but leaves O set, so "runs" means O is still queued on B.
     */
    fun startUpdates() {
        val running = O
        if (running != null && B.hasCallbacks(running)) return
        val updater = PositionUpdater(players, channel, B, this)
        O = updater
        B.post(updater)
    }
}
