package menu

/** A menu, shown in [popup]. */
class Menu(val popup: MenuPopup) {
    /** Performs [item]'s action: an enabled item with a submenu opens it in the popup. */
    fun performItemAction(item: MenuItem, view: Any?, flags: Int): Boolean {
        val subMenu = item.subMenu
        if (!item.isEnabled || subMenu == null) {
            return false
        }
        popup.show(subMenu)
        return true
    }

    /** Closes this menu and the submenus opened from it; [closeAllMenus] closes the whole popup. */
    fun close(closeAllMenus: Boolean) {
        popup.onClose(this, closeAllMenus)
    }
}
