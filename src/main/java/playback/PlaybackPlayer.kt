package playback

import io.flutter.plugin.common.MethodChannel

/** The playback plugin's current player. */
class PlaybackPlayer {
    fun stop() {
        TODO()
    }

    fun play(source: String, result: MethodChannel.Result) {
        TODO()
    }
}
