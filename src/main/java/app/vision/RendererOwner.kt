package app.vision

class RendererOwner {
    var renderers: Any? = null
}
