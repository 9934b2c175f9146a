/*
 * Stand-in for Flutter's PlatformViewsController: it keeps the platform views by id, and a
 * dispose is finished by a posted step (b) that removes the views waiting for it.
 */
package io.flutter.plugin.platform

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable

class PlatformViewsController {
    val views = HashMap<Int, Any>()
    private val disposing = ArrayList<Int>()

    fun dispose(id: Int) {
        disposing.add(id)
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 23))
    }

    companion object {
        @JvmStatic
        fun b(controller: PlatformViewsController) {
            controller.disposing.forEach { controller.views.remove(it) }
            controller.disposing.clear()
        }
    }
}
