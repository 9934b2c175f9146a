package n

import f0.f_2 as HoverListener

/** A menu popup: shows a menu and the submenus opened from it as a cascade of entries. */
class g_2 {
    /** Close-immediately flag: a menu closed while it is set is dismissed without its exit animation. */
    var f0 = false

    /** The shown menus, each submenu after the menu it was opened from. */
    val showing = ArrayList<f_2>()

    val hoverListener = HoverListener(this)

    fun show(menu: m_2) {
        showing.add(f_2(menu))
    }

    /** Closes [menu] and every entry after it, or every entry when [closeAll]. */
    fun onClose(menu: m_2, closeAll: Boolean) {
        val index = showing.indexOfFirst { it.b === menu }
        if (index < 0) {
            return
        }
        val closing = showing.subList(if (closeAll) 0 else index, showing.size)
        for (entry in closing) {
            entry.animateExit = !f0
        }
        closing.clear()
    }
}
