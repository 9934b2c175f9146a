package app.vision

class DeferredAction {
    fun perform() {
        TODO()
    }
}
