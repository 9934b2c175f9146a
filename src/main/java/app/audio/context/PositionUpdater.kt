package app.audio.context

import android.os.Handler
import audio.AudioPlayer
import audio.AudioPlugin
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import n.o_2

class PositionUpdater private constructor(
    val kind: Int,
    val mediaPlayers: Any?,
    val channel: Any,
    val handler: Any,
    val owner: Any,
) : Runnable {

    /* menu hover: closes the open menu, then performs the hovered item's submenu action */
    constructor(parent: f0.f_2, mediaPlayer: n.f_2?, windowCallback: o_2, host: n.m_2) :
        this(1, mediaPlayer, windowCallback, host, parent)

    /* timer polling */
    constructor(
        mediaPlayers: ConcurrentHashMap<*, *>,
        channel: MethodChannel,
        handler: Handler,
        owner: AudioPlugin?,
    ) : this(
        0,
        WeakReference(mediaPlayers),
        WeakReference(channel),
        WeakReference(handler),
        WeakReference(owner),
    )

    override fun run() {
        when (kind) {
            /* menu hover */
            1 -> {
                (mediaPlayers as n.f_2?)?.let { player ->
                    val poster = owner as f0.f_2
                    (poster.b as n.g_2).f0 = true
                    player.b.c(false)
                    (poster.b as n.g_2).f0 = false
                }
                val windowCallback = channel as o_2
                if (windowCallback.isEnabled && windowCallback.hasSubMenu()) {
                    (handler as n.m_2).q(windowCallback, null, 4)
                }
            }

            /* timer polling */
            0 -> {
                val mp = (mediaPlayers as WeakReference<ConcurrentMap<*, AudioPlayer>>).get()
                val methodChannel = (channel as WeakReference<MethodChannel>).get()
                val timerHandler = (handler as WeakReference<Handler>).get()
                val plugin = (owner as WeakReference<*>).get()
                var continuar = false

                if (mp != null && methodChannel != null && timerHandler != null && plugin != null) {
                    for (player in mp.values) {
                        if (player.playing && player.prepared) {
                            val engine = player.engine
                            if (engine != null && engine.isPlaying()) {
                                val position = if (player.prepared) player.engine?.currentPosition() else null
                                val p = position ?: 0
                                player.events.send("audio.onCurrentPosition", hashMapOf("value" to p))
                                continuar = true
                            }
                        }
                    }

                    if (continuar) {
                        timerHandler.postDelayed(this, 200)
                    } else {
                        val owner = plugin as AudioPlugin
                        owner.positionUpdater?.let { owner.handler.removeCallbacks(it) }
                    }
                } else if (plugin != null) {
                    val owner = plugin as AudioPlugin
                    owner.positionUpdater?.let { owner.handler.removeCallbacks(it) }
                }
            }
        }
    }
}
