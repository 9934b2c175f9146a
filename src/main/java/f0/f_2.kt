package f0

/** Hover listener of a menu popup. */
class f_2(val b: Any)
