/*
 * Checks three things under Robolectric: that released render sessions close their resource, that
 * renderer invalidation refuses to run off the main thread, and that deferred close, release and
 * start calls run once the main looper idles.
 */
package actions

import android.os.Looper.getMainLooper
import app.vision.PendingRelease
import app.vision.RendererOwner
import app.vision.TaskRunnable
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import render.RenderEntry
import render.RenderLoop
import render.RenderResource
import render.RenderSession
import render.RendererMap

@RunWith(RobolectricTestRunner::class)
class RenderersTest {
    @Test
    fun releasedSessionsUpdateClosesItsResource() {
        val session = RenderSession(RenderResource())
        // The release only takes effect when the main looper runs, which is why the idle comes
        // before the checks; no frame is drawn in between.
        session.release()
        shadowOf(getMainLooper()).idle()
        assertTrue(session.isReleased && session.resource.isClosed)
        assertEquals(0, session.frames)
    }

    @Test
    fun invalidatingMarksEachEntryAndThrowsOffMainThreadBeforeAny() {
        val entries = listOf(RenderEntry("a"), RenderEntry("b"))
        val owner = RendererOwner()
        owner.renderers = RendererMap().apply { entries.forEachIndexed { i, e -> put(i, e) } }
        var error: Throwable? = null
        // The TaskRunnable runs on a plain background thread, and the IllegalStateException must
        // come before any entry is touched: the next assertion requires every entry to be neither
        // invalidated nor missing its cached frame.
        thread { error = runCatching { TaskRunnable(owner, 10).run() }.exceptionOrNull() }.join()
        assertTrue(error is IllegalStateException)
        assertTrue(entries.none { it.isInvalidated || it.cachedFrame == null })

        // On the main looper the same invalidation reaches every entry, marking it invalidated and
        // dropping its cached frame.
        owner.invalidateRenderers()
        shadowOf(getMainLooper()).idle()
        assertTrue(entries.all { it.isInvalidated && it.cachedFrame == null })
    }

    @Test
    fun closeReleaseAndStartRunFromTheirOwnCalls() {
        val resource = RenderResource().apply { closeLater() }
        val pending = RenderResource()
        // A resource added to PendingRelease is closed by the release that schedule posts,
        // alongside the other two deferred calls.
        PendingRelease().apply { add(pending) }.schedule()
        val loop = RenderLoop().apply { startLater() }
        shadowOf(getMainLooper()).idle()
        assertTrue(resource.isClosed && pending.isClosed && loop.isRunning)
    }
}
