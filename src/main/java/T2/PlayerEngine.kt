package T2

/** A player's engine. */
class PlayerEngine {
    fun f(): Boolean = TODO()

    fun y(): Int? = TODO()
}
