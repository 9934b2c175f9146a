package n

/** An open submenu. */
class f_2(val b: m_2)
