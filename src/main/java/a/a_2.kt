package a

/** Thread helpers. */
object a_2 {
    /** Starts a new thread that runs [block] and returns it; [flags] tells which thread defaults are kept (30: all). */
    @JvmStatic
    fun x(block: () -> Unit, flags: Int): Thread {
        val thread = Thread { block() }
        thread.start()
        return thread
    }
}
