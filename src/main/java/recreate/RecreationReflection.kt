package recreate

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * The hidden ActivityThread and Activity members that relaunch an activity below Android P,
 * found by reflection; a method that is missing is null, a missing field throws when read.
 */
object RecreationReflection {
    val mainHandler = Handler(Looper.getMainLooper())
    private val activityThreadClass: Class<*>? = find { Class.forName("android.app.ActivityThread") }

    /** ActivityThread.requestRelaunchActivity, which API 26 and 27 need for the relaunch. */
    val relaunchMethod: Method? = if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
        method(
            "requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java,
            Int::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!, Configuration::class.java,
            Configuration::class.java, Boolean::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!
        )
    } else null

    /** ActivityThread.performStopActivity(token, saveState, reason). */
    val stopActivityMethod: Method? =
        method("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType!!, String::class.java)

    /** ActivityThread.performStopActivity(token, saveState), the older form. */
    val stopActivityFallbackMethod: Method? =
        method("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType!!)

    /** Activity.mToken, the activity's token in ActivityThread. */
    val tokenField: Field by lazy { field("mToken") }

    /** Activity.mMainThread, the ActivityThread running it. */
    val mainThreadField: Field by lazy { field("mMainThread") }

    private fun field(name: String): Field =
        Activity::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun method(name: String, vararg types: Class<*>): Method? =
        find { activityThreadClass!!.getDeclaredMethod(name, *types).apply { isAccessible = true } }

    private fun <T> find(lookup: () -> T): T? = try {
        lookup()
    } catch (t: Throwable) {
        null
    }
}
