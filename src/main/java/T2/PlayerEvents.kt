package T2

/** A player's event sender. */
class PlayerEvents {
    fun a(method: String, arguments: HashMap<String, Any>) {
        TODO()
    }
}
