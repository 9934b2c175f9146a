/*
 * Drives the audio and playback method channels through the Dart executor of a Robolectric
 * MainActivity. setUp registers a.mp3 with the shadow media player as a 10 000 ms file that takes
 * 100 ms to prepare, which is why prepare idles 100 ms. It then takes the plugin registered under
 * the "audio" channel. Position messages are read back from what the executor sent, keyed by
 * playerId. Each tick advances the looper 200 ms, so each queued position update adds one value.
 */
package audio

import android.media.MediaPlayer
import android.os.Looper
import app.audio.context.PositionUpdater
import app.vision.TaskRunnable
import com.lojadev.fast_delivery_vandor.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import playback.PlaybackPlugin

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var activity: MainActivity
    private lateinit var dart: DartExecutor
    private lateinit var plugin: AudioPlugin

    @Before
    fun setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("a.mp3"), MediaInfo(10_000, 100))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine!!.dartExecutor
        plugin = dart.handlers["audio"] as AudioPlugin
    }

    private fun audio(method: String, id: String) =
        dart.call("audio", method, mapOf("playerId" to id, "url" to "a.mp3")).toString()

    /**
     * Keeps only the value of each sent message whose playerId matches, in send order.
     */
    private fun positions(id: String) = dart.sent
        .map { it.arguments as Map<*, *> }
        .filter { it["playerId"] == id }
        .map { it["value"] }

    private fun tick() = looper.idleFor(Duration.ofMillis(200))

    private fun prepare() = looper.idleFor(Duration.ofMillis(100))

    /**
     * True while the plugin's handler still has the position updater queued. When it is false, no
     * further positions will be sent.
     */
    private fun updaterQueued() = plugin.handler.hasCallbacks(plugin.positionUpdater!!)

    @Test
    fun positionsFlowForEachPlayingPlayerUntilPaused() {
        for (method in listOf("setSourceUrl", "resume")) {
            assertEquals("success 1", audio(method, "a"))
            assertEquals("success 1", audio(method, "b"))
        }
        // Resumed while preparing: the updater stops, and the players restart it once they start.
        prepare()
        repeat(3) { tick() }
        // One position is sent when playback starts, then one per 200 ms tick: three ticks give 0,
        // 200, 400, 600.
        assertEquals(listOf(0, 200, 400, 600), positions("a"))
        assertEquals(listOf(0, 200, 400, 600), positions("b"))
        assertTrue(dart.sent.all { it.channel == "audio" && it.method == "audio.onCurrentPosition" })
        val player = plugin.players["a"]!!
        assertEquals(player.context.toAudioAttributes(), shadowOf(player.engine!!.mediaPlayer).audioAttributes)

        audio("pause", "a")
        assertFalse(player.engine!!.isPlaying())
        tick()
        // Player a sends nothing after its pause, while b keeps going, and the next tick gives b
        // 800.
        assertEquals(4, positions("a").size)
        assertEquals(800, positions("b").last())
        audio("pause", "b")
        tick()
        assertEquals(5, positions("b").size)
        // After both players are paused, the updater is no longer queued.
        assertFalse(updaterQueued())
    }

    @Test
    fun updaterStopsWhenChannelOrPluginIsGone() {
        audio("setSourceUrl", "a")
        audio("resume", "a")
        prepare()
        for (ref in listOf("channel", "owner")) {
            val updater = plugin.positionUpdater as PositionUpdater
            val held = if (ref == "channel") updater.channel else updater.owner
            (held as WeakReference<*>).clear()
            val sent = dart.sent.size
            tick()
            assertEquals(ref, sent, dart.sent.size)
            assertFalse(ref, updaterQueued())
            // A stopped updater does not keep a resume from starting a new one.
            audio("resume", "a")
            looper.idle()
            // A later resume starts updates again, and the idle sends exactly one more message.
            assertEquals(ref, sent + 1, dart.sent.size)
        }
    }

    @Test
    fun playbackPlaysAndTheNextPlayOrAnEmptyTaskStopsTheCurrentPlayer() {
        fun play() = dart.call("playback", "play", mapOf("source" to "a.mp3"))
        fun current(): MediaPlayer? = PlaybackPlugin.player!!.mediaPlayer

        val first = play()
        // The play reply stays pending until the 100 ms preparation ends, then succeeds with true.
        assertEquals("pending", first.toString())
        prepare()
        assertEquals("success true", first.toString())
        val firstPlayer = current()!!
        assertTrue(firstPlayer.isPlaying)

        val second = play()
        prepare()
        assertEquals("success true", second.toString())
        // The second play ends the first media player before the second starts playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).state)
        val secondPlayer = current()!!
        assertTrue(secondPlayer.isPlaying)

        // Running this TaskRunnable with a newly built PlaybackPlugin still ends the current
        // player and clears PlaybackPlugin.player's media player. The test relies on that player
        // being shared across plugin instances.
        TaskRunnable(PlaybackPlugin(MethodChannel(dart, "playback")), 13).run()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(secondPlayer).state)
        assertNull(current())
    }
}
