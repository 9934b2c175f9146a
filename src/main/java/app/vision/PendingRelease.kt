package app.vision

class PendingRelease {
    fun execute() {
        TODO()
    }
}
