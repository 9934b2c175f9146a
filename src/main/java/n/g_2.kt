package n

/** A menu popup. */
class g_2 {
    var f0 = false
}
