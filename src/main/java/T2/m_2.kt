package T2

import android.media.AudioAttributes
import android.media.AudioManager
import app.audio.context.AudioContext

/** An audio player: n while asked to play, m once its engine has prepared the source. */
class m_2(val b: PlayerEvents, val plugin: S2.i_2) {
    var n = false
    var m = false
    var e: PlayerEngine? = null
    val context = AudioContext(
        isSpeakerphoneOn = false,
        stayAwake = false,
        contentType = AudioAttributes.CONTENT_TYPE_MUSIC,
        usageType = AudioAttributes.USAGE_MEDIA,
        audioFocus = AudioManager.AUDIOFOCUS_GAIN,
        audioMode = AudioManager.MODE_NORMAL,
    )

    fun setSource(url: String) {
        m = false
        val engine = e ?: PlayerEngine(this).also { e = it }
        engine.setSource(url)
    }

    fun resume() {
        n = true
        if (m) e?.start()
    }

    fun pause() {
        n = false
        if (m) e?.pause()
    }

    /** The engine has prepared the source: a player asked to play starts now. */
    fun onPrepared() {
        m = true
        if (n) {
            e?.start()
            plugin.startUpdates()
        }
    }
}
