package audio

import android.media.AudioAttributes
import android.media.AudioManager
import app.audio.context.AudioContext

/** An audio player: playing while asked to play, prepared once its engine has prepared the source. */
class AudioPlayer(val events: PlayerEvents, val plugin: AudioPlugin) {
    var playing = false
    var prepared = false
    var engine: PlayerEngine? = null
    val context = AudioContext(
        isSpeakerphoneOn = false,
        stayAwake = false,
        contentType = AudioAttributes.CONTENT_TYPE_MUSIC,
        usageType = AudioAttributes.USAGE_MEDIA,
        audioFocus = AudioManager.AUDIOFOCUS_GAIN,
        audioMode = AudioManager.MODE_NORMAL,
    )

    fun setSource(url: String) {
        prepared = false
        val engine = this.engine ?: PlayerEngine(this).also { this.engine = it }
        engine.setSource(url)
    }

    fun resume() {
        playing = true
        if (prepared) engine?.start()
    }

    fun pause() {
        playing = false
        if (prepared) engine?.pause()
    }

    /** The engine has prepared the source: a player asked to play starts now. */
    fun onPrepared() {
        prepared = true
        if (playing) {
            engine?.start()
            plugin.startUpdates()
        }
    }
}
