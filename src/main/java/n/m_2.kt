package n

/** A menu. */
class m_2 {
    fun q(item: o_2, view: Any?, flags: Int): Boolean = TODO()

    fun c(closeAllMenus: Boolean) {
        TODO()
    }
}
