package T2

import android.media.MediaPlayer

/** A player's engine: a MediaPlayer that plays with the player's AudioContext. */
class PlayerEngine(val player: m_2) {
    val mediaPlayer = MediaPlayer()

    fun setSource(url: String) {
        mediaPlayer.reset()
        mediaPlayer.setAudioAttributes(player.context.toAudioAttributes())
        mediaPlayer.setOnPreparedListener { player.onPrepared() }
        mediaPlayer.setDataSource(url)
        mediaPlayer.prepareAsync()
    }

    fun start() = mediaPlayer.start()

    fun pause() = mediaPlayer.pause()

    /** Whether the MediaPlayer really plays. */
    fun f(): Boolean = mediaPlayer.isPlaying

    /** The position in ms. */
    fun y(): Int? = mediaPlayer.currentPosition
}
