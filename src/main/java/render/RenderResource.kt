package render

class RenderResource : AutoCloseable {
    override fun close() {
        TODO()
    }
}
