package app.vision

/** A frame handed to analysis with its own info and crop rectangle; closes its delegate once. */
class AnalysisFrame(val delegate: CameraFrame, var cropRect: android.graphics.Rect?, val imageInfo: FrameInfo) : AutoCloseable {
    val lock = Any()
    val width: Int get() = delegate.width
    val height: Int get() = delegate.height
    private var closed = false

    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
        }
        delegate.close()
    }
}
