package render

class RenderSession {
    var isReleased = false

    fun update() {
        TODO()
    }
}
