package render

class RenderEntry {
    var isInvalidated = false

    fun invalidate() {
        TODO()
    }
}
