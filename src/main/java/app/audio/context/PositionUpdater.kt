/*
 * One Runnable serves two unrelated jobs, picked by the kind given by its constructor. Kind 1
 * closes an open menu and opens the hovered item's submenu. Kind 0 polls playback: it sends the
 * current position of each playing, prepared player over that player's events, then reposts itself
 * on the handler every 200 ms while any player is still playing. The polling variant holds the
 * map, channel, handler and plugin only through weak references and stops once any of them is
 * gone.
 */
package app.audio.context

import android.os.Handler
import audio.AudioPlayer
import audio.AudioPlugin
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import menu.Menu
import menu.MenuHoverListener
import menu.MenuItem
import menu.ShownMenu

/**
 * The four untyped fields change meaning with kind, so build instances only through the public
 * constructors, which put the right types in the right slots.
 */
class PositionUpdater private constructor(
    val kind: Int,
    val mediaPlayers: Any?,
    val channel: Any,
    val handler: Any,
    val owner: Any,
) : Runnable {

    /* menu hover: closes the open menu, then performs the hovered item's submenu action */
    constructor(hoverListener: MenuHoverListener, openMenu: ShownMenu?, item: MenuItem, menu: Menu) :
        this(1, openMenu, item, menu, hoverListener)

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
                (mediaPlayers as ShownMenu?)?.let { openMenu ->
                    val hoverListener = owner as MenuHoverListener
                    // The flag is set only for this one close and reset right after, so later
                    // closes of the same popup go back to their normal behaviour.
                    hoverListener.popup.shouldCloseImmediately = true
                    openMenu.menu.close(false)
                    hoverListener.popup.shouldCloseImmediately = false
                }
                val item = channel as MenuItem
                // Disabled items and items without a submenu do nothing beyond the menu close
                // above.
                if (item.isEnabled && item.hasSubMenu()) {
                    (handler as Menu).performItemAction(item, null, 4)
                }
            }

            /* timer polling */
            0 -> {
                val mp = (mediaPlayers as WeakReference<ConcurrentMap<*, AudioPlayer>>).get()
                val methodChannel = (channel as WeakReference<MethodChannel>).get()
                val timerHandler = (handler as WeakReference<Handler>).get()
                val plugin = (owner as WeakReference<*>).get()
                var continuar = false

                // If the map, channel or handler has been collected, no repost happens and polling
                // ends.
                if (mp != null && methodChannel != null && timerHandler != null && plugin != null) {
                    for (player in mp.values) {
                        if (player.playing && player.prepared) {
                            val engine = player.engine
                            if (engine != null && engine.isPlaying()) {
                                // A null position is sent as 0.
                                val position = if (player.prepared) player.engine?.currentPosition() else null
                                val p = position ?: 0
                                player.events.send("audio.onCurrentPosition", hashMapOf("value" to p))
                                continuar = true
                            }
                        }
                    }

                    // With two players where only one is playing, continuar is true and the next
                    // poll runs in 200 ms; with none playing the plugin's posted updater is
                    // removed instead.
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
