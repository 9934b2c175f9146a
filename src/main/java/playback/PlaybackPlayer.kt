package playback

import android.media.MediaPlayer
import io.flutter.plugin.common.MethodChannel

/** The playback plugin's current player: one MediaPlayer at a time. */
class PlaybackPlayer {
    var mediaPlayer: MediaPlayer? = null

    fun stop() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /** Plays [source] and answers [result] with true once it has started, or with the error. */
    fun play(source: String, result: MethodChannel.Result) {
        val mp = MediaPlayer()
        mediaPlayer = mp
        try {
            mp.setOnPreparedListener {
                it.start()
                result.success(true)
            }
            mp.setDataSource(source)
            mp.prepareAsync()
        } catch (e: Exception) {
            result.error("PlaybackError", e.message, null)
        }
    }
}
