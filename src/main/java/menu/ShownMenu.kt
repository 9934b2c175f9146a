package menu

/** An open submenu: the entry a popup keeps for the menu [menu] it shows. */
class ShownMenu(val menu: Menu) {
    /** Cleared when the menu closes while the popup's close-immediately flag is set. */
    var animateExit = true
}
