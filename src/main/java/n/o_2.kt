package n

/** A menu item. */
class o_2 {
    var isEnabled = true

    fun hasSubMenu(): Boolean = TODO()
}
