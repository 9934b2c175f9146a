package n

/** A menu, shown in [popup]. */
class m_2(val popup: g_2) {
    /** Performs [item]'s action: an enabled item with a submenu opens it in the popup. */
    fun q(item: o_2, view: Any?, flags: Int): Boolean {
        val subMenu = item.subMenu
        if (!item.isEnabled || subMenu == null) {
            return false
        }
        popup.show(subMenu)
        return true
    }

    /** Closes this menu and the submenus opened from it; [closeAllMenus] closes the whole popup. */
    fun c(closeAllMenus: Boolean) {
        popup.onClose(this, closeAllMenus)
    }
}
