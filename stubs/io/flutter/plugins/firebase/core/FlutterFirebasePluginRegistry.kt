/*
 * Stand-in for the Firebase core plugin's registry: reinitialising Firebase core hands back a
 * task that a posted step (a) completes.
 */
package io.flutter.plugins.firebase.core

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object FlutterFirebasePluginRegistry {
    fun didReinitializeFirebaseCore(): Task<Void> {
        val source = TaskCompletionSource<Void>()
        Handler(Looper.getMainLooper()).post(TaskRunnable(source, 24))
        return source.task
    }

    @JvmStatic
    fun a(completionSource: TaskCompletionSource<*>) {
        completionSource.setResult(null)
    }
}
