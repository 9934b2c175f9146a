package menu

/** A menu item; hovering or performing it opens [subMenu] when it has one. */
class MenuItem(val subMenu: Menu? = null) {
    var isEnabled = true

    fun hasSubMenu(): Boolean = subMenu != null
}
