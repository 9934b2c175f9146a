package n

/** A menu item; hovering or performing it opens [subMenu] when it has one. */
class o_2(val subMenu: m_2? = null) {
    var isEnabled = true

    fun hasSubMenu(): Boolean = subMenu != null
}
