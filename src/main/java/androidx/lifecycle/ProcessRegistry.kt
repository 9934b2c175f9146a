package androidx.lifecycle

/** The lifecycle of [owner]: its current state, and observers told of each event given to [handleLifecycleEvent]. */
class ProcessRegistry(private val owner: LifecycleOwner) : Lifecycle() {
    private val observers = LinkedHashMap<LifecycleObserver, LifecycleEventObserver>()
    override var currentState: State = State.INITIALIZED
        private set

    /** Adds [observer] and brings it up to the current state. */
    override fun addObserver(observer: LifecycleObserver) {
        val adapter = Lifecycling.lifecycleEventObserver(observer)
        observers[observer] = adapter
        var state = State.INITIALIZED
        while (state < currentState) {
            val event = Event.upFrom(state)!!
            adapter.onStateChanged(owner, event)
            state = event.targetState
        }
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    /** Moves to the state [event] leads to and tells every observer. */
    fun handleLifecycleEvent(event: Event) {
        currentState = event.targetState
        for (adapter in observers.values.toList()) adapter.onStateChanged(owner, event)
    }
}
