package menu

/** A menu popup: shows a menu and the submenus opened from it as a cascade of entries. */
class MenuPopup {
    /** Close-immediately flag: a menu closed while it is set is dismissed without its exit animation. */
    var shouldCloseImmediately = false

    /** The shown menus, each submenu after the menu it was opened from. */
    val showing = ArrayList<ShownMenu>()

    val hoverListener = MenuHoverListener(this)

    fun show(menu: Menu) {
        showing.add(ShownMenu(menu))
    }

    /** Closes [menu] and every entry after it, or every entry when [closeAll]. */
    fun onClose(menu: Menu, closeAll: Boolean) {
        val index = showing.indexOfFirst { it.menu === menu }
        if (index < 0) {
            return
        }
        val closing = showing.subList(if (closeAll) 0 else index, showing.size)
        for (entry in closing) {
            entry.animateExit = !shouldCloseImmediately
        }
        closing.clear()
    }
}
