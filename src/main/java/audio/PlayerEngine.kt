package audio

import android.media.MediaPlayer

/** A player's engine: a MediaPlayer that plays with the player's AudioContext. */
class PlayerEngine(val player: AudioPlayer) {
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
    fun isPlaying(): Boolean = mediaPlayer.isPlaying

    /** The position in ms. */
    fun currentPosition(): Int? = mediaPlayer.currentPosition
}
