/*
 * Checks ActivityRecreator.recreate under Robolectric. On a live activity, once the main looper
 * idles, the controller holds a new instance. On an activity that has already called finish, the
 * controller keeps the same instance.
 */
package components

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import recreate.ActivityRecreator

@RunWith(RobolectricTestRunner::class)
class RecreationTest {
    @Test
    fun recreatesLiveActivityButNotFinishingOne() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val first = controller.get()
        ActivityRecreator.recreate(first)
        shadowOf(Looper.getMainLooper()).idle()
        val second = controller.get()
        assertNotSame(first, second)

        second.finish()
        ActivityRecreator.recreate(second)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(second, controller.get())
    }
}
