package androidx.lifecycle

class ProcessRegistry : Lifecycle() {
    override val currentState: State get() = TODO()

    override fun addObserver(observer: LifecycleObserver) {
        TODO()
    }

    override fun removeObserver(observer: LifecycleObserver) {
        TODO()
    }

    fun e(event: Event) {
        TODO()
    }
}
