package render

/** One renderer, with the frame it last drew. */
class RenderEntry(var cachedFrame: Any? = null) {
    var isInvalidated = false

    /** Drops the cached frame, so the next one is drawn anew. */
    fun invalidate() {
        cachedFrame = null
    }
}
