/*
 * Tests, under Robolectric, how the application's processLifecycle registry reports one activity's
 * pause and stop. Each test instance registers an observer that appends every event to events. It
 * then brings one activity to resumed, checks the three start events and clears them, so each test
 * sees only what follows. The tests fix the delay between 600 and 700 ms of main-looper time:
 * pausing and idling 700 ms dispatches ON_PAUSE, and once that has gone out a stop is dispatched
 * at once. Resuming after 600 ms dispatches nothing at all, and a stop made before the delay ends
 * waits and goes out together with the pause.
 */
package components

import android.app.Activity
import android.os.Looper
import com.lojadev.fast_delivery_vandor.MainApplication
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleEventObserver
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProcessLifecycleTest {
    private val events = ArrayList<Event>()
    private val activity = Robolectric.buildActivity(Activity::class.java)

    init {
        (RuntimeEnvironment.getApplication() as MainApplication).processLifecycle.registry.addObserver(LifecycleEventObserver { _, e -> events += e })
        activity.setup()
        assertEquals(listOf(Event.ON_CREATE, Event.ON_START, Event.ON_RESUME), events)
        events.clear()
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, so the delay is
     * driven without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun lastPauseDispatchesPauseThenStopWithLastStop() {
        activity.pause()
        idle(700)
        assertEquals(listOf(Event.ON_PAUSE), events)
        activity.stop()
        assertEquals(listOf(Event.ON_PAUSE, Event.ON_STOP), events)
    }

    @Test
    fun stopWaitsForThePause() {
        activity.pause().stop()
        assertEquals(emptyList<Event>(), events)
        idle(700)
        assertEquals(listOf(Event.ON_PAUSE, Event.ON_STOP), events)
    }

    @Test
    fun resumingInTimeDispatchesNothing() {
        activity.pause()
        idle(600)
        activity.resume()
        idle(700)
        assertEquals(emptyList<Event>(), events)
    }
}
