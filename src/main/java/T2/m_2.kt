package T2

/** An audio player. */
class m_2(val b: PlayerEvents) {
    var n = false
    var m = false
    var e: PlayerEngine? = null
}
