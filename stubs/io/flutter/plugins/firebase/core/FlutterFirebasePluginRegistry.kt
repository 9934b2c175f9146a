/* Stand-in for the Firebase core plugin's registry. */
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.TaskCompletionSource

object FlutterFirebasePluginRegistry {
    @JvmStatic
    fun a(completionSource: TaskCompletionSource<*>) {
        TODO()
    }
}
