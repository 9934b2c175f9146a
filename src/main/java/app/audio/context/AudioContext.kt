/*
 * Holds six audio settings for a player and builds platform AudioAttributes from two of them;
 * equality comes from the data class, and the explicit hash covers the same six fields in the same
 * order.
 */
package app.audio.context

import android.media.AudioAttributes
import java.util.Objects

data class AudioContext(
    val isSpeakerphoneOn: Boolean,
    val stayAwake: Boolean,
    val contentType: Int,
    val usageType: Int,
    val audioFocus: Int,
    val audioMode: Int,
) {
    override fun hashCode(): Int =
        Objects.hash(isSpeakerphoneOn, stayAwake, contentType, usageType, audioFocus, audioMode)

    override fun toString(): String {
        return "AudioContextAndroid(" +
            "isSpeakerphoneOn=$isSpeakerphoneOn, " +
            "stayAwake=$stayAwake, " +
            "contentType=$contentType, " +
            "usageType=$usageType, " +
            "audioFocus=$audioFocus, " +
            "audioMode=$audioMode)"
    }

    /**
     * Only usage and content type go into the attributes; speakerphone, stay-awake, focus and mode
     * are not carried over.
     */
    fun toAudioAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(usageType)
            .setContentType(contentType)
            .build()
}
