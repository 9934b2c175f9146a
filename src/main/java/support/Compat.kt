package support

object Compat {
    fun checkMainThread() {
        TODO()
    }
}
