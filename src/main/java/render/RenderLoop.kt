package render

class RenderLoop {
    fun start() {
        TODO()
    }
}
