package f0

import android.os.Handler
import android.os.Looper
import app.audio.context.PositionUpdater
import n.g_2
import n.m_2
import n.o_2

/** Hover listener of a menu popup [b]. */
class f_2(val b: g_2) {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * [item] of [menu] is hovered: after a short delay, the submenu open after [menu] closes and
     * the item's own submenu opens. A later hover replaces one still waiting.
     */
    fun onItemHoverEnter(menu: m_2, item: o_2) {
        handler.removeCallbacksAndMessages(null)
        val index = b.showing.indexOfFirst { it.b === menu }
        if (index < 0) {
            return
        }
        val open = b.showing.getOrNull(index + 1)
        handler.postDelayed(PositionUpdater(this, open, item, menu), SUBMENU_DELAY_MS)
    }

    companion object {
        const val SUBMENU_DELAY_MS = 200L
    }
}
