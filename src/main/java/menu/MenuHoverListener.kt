package menu

import android.os.Handler
import android.os.Looper
import app.audio.context.PositionUpdater

/** Hover listener of a menu popup [popup]. */
class MenuHoverListener(val popup: MenuPopup) {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * [item] of [menu] is hovered: after a short delay, the submenu open after [menu] closes and
     * the item's own submenu opens. A later hover replaces one still waiting.
     */
    fun onItemHoverEnter(menu: Menu, item: MenuItem) {
        handler.removeCallbacksAndMessages(null)
        val index = popup.showing.indexOfFirst { it.menu === menu }
        if (index < 0) {
            return
        }
        val open = popup.showing.getOrNull(index + 1)
        handler.postDelayed(PositionUpdater(this, open, item, menu), SUBMENU_DELAY_MS)
    }

    companion object {
        const val SUBMENU_DELAY_MS = 200L
    }
}
