package n

/** An open submenu: the entry a popup keeps for the menu [b] it shows. */
class f_2(val b: m_2) {
    /** Cleared when the menu closes while the popup's close-immediately flag is set. */
    var animateExit = true
}
