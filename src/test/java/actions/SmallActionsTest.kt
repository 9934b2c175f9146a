/*
 * Checks small deferred actions that post their work to the main looper. In the first test each
 * action appends a tag to a shared log or changes visible state, and one idle runs everything
 * queued. The log order is then compared with the expected order, and the side effects on the
 * future, the id task and the views are checked. The second test covers OneShotRunnable, which
 * runs only once however often it is posted and keeps its runnable pending when that runnable
 * throws. It also checks that WorkerScheduler's job ends up on a thread other than the test's.
 */
package actions

import android.os.Looper.getMainLooper
import androidx.camera.core.impl.E_2
import androidx.camera.core.impl.Z_2
import androidx.camera.core.impl.b0_2
import androidx.camera.core.impl.i_2
import app.vision.DeferredAction
import com.google.firebase.installations.FirebaseInstallations
import concurrent.CancellableFuture
import host.ComponentHost
import host.OneShotRunnable
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import messaging.PollingHandler
import messaging.RefreshHandler
import noop.IdleTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import queue.WorkQueue
import workers.WorkerScheduler

@RunWith(RobolectricTestRunner::class)
class SmallActionsTest {
    private fun idle() = shadowOf(getMainLooper()).idle()

    @Test
    fun eachActionRunsFromItsOwnCall() {
        val log = ArrayList<String>()
        // Each Runnable appends its tag, so the log records which actions ran and in what order.
        fun note(tag: String) = Runnable { log.add(tag) }
        DeferredAction(note("deferred")).post()
        WorkQueue().apply { add(note("q1")); add(note("q2")) }.post()
        PollingHandler(getMainLooper(), note("poll")).requestPoll()
        RefreshHandler(getMainLooper(), note("refresh")).requestRefresh()
        E_2(note("E")).post()
        IdleTarget().post()
        val future = FutureTask<Unit> {}
        CancellableFuture(future).cancelLater()
        ComponentHost().apply { add(note("c1")); add(note("c2")) }.post()
        i_2(note("i")).post()
        Z_2(note("Z")).post(b0_2())
        val id = FirebaseInstallations().getId()
        val views = PlatformViewsController().apply { views[1] = "view" }
        views.dispose(1)
        val reinit = FlutterFirebasePluginRegistry.didReinitializeFirebaseCore()
        idle()
        // Poll and refresh appear last even though they were requested before most other actions,
        // so the expected order differs from the order of the calls.
        assertEquals(listOf("deferred", "q1", "q2", "E", "c1", "c2", "i", "Z", "poll", "refresh"), log)
        assertTrue(future.isCancelled)
        // The id task must succeed with a non-empty result, and the reinitialize task must
        // succeed, both after the idle.
        assertTrue(id.isSuccessful && id.result!!.isNotEmpty() && reinit.isSuccessful)
        assertTrue(views.views.isEmpty())
    }

    @Test
    fun oneShotStaysPendingWhenItThrowsAndSchedulerWorksThroughItsQueue() {
        var runs = 0
        val once = OneShotRunnable { runs++ }
        once.post()
        // The second post while one is pending must not queue another run: the count after idle is
        // 1, and pending is cleared on success.
        once.post()
        idle()
        assertEquals(1, runs)
        assertNull(once.pending)
        val failing = Runnable { throw IllegalStateException() }
        val broken = OneShotRunnable(failing)
        broken.post()
        // The exception escapes from the looper's idle, and the failing runnable stays in pending
        // instead of being cleared.
        assertThrows(IllegalStateException::class.java) { idle() }
        assertSame(failing, broken.pending)

        val done = CountDownLatch(1)
        var worker: Thread? = null
        WorkerScheduler { worker = Thread.currentThread(); done.countDown() }.schedule()
        idle()
        // The latch waits up to 5 s because the job runs off the main thread. The test thread then
        // compares itself with the thread the job recorded.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertNotSame(Thread.currentThread(), worker)
    }
}
