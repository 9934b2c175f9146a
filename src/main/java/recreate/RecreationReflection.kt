package recreate

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

object RecreationReflection {
    val mainHandler = Handler(Looper.getMainLooper())
    val relaunchMethod: Method? = null
    val stopActivityMethod: Method? = null
    val stopActivityFallbackMethod: Method? = null
    val tokenField: Field get() = TODO()
    val mainThreadField: Field get() = TODO()
}
