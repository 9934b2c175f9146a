/*
 * Stand-in for Firebase's FirebaseInstallations: getId() posts the registration step (d), which
 * gives the installation an id once and settles every waiting getId() task with it.
 */
package com.google.firebase.installations

import android.os.Handler
import android.os.Looper
import app.vision.TaskRunnable
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseInstallations {
    private val waiting = ArrayList<TaskCompletionSource<String>>()
    private var fid: String? = null

    fun getId(): Task<String> {
        val source = TaskCompletionSource<String>()
        synchronized(waiting) { waiting.add(source) }
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 19))
        return source.task
    }

    companion object {
        @JvmStatic
        fun d(installations: FirebaseInstallations) {
            val settled: List<TaskCompletionSource<String>>
            val id: String
            synchronized(installations.waiting) {
                id = installations.fid ?: UUID.randomUUID().toString().also { installations.fid = it }
                settled = ArrayList(installations.waiting)
                installations.waiting.clear()
            }
            settled.forEach { it.setResult(id) }
        }
    }
}
