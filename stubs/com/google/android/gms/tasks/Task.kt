/*
 * Stand-in for Play services' Task: a result that settles once, with success, failure and
 * complete listeners run on the main thread, as Play services does by default.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/**
 * Holds a result that settles once and posts each listener to the main looper; reading result
 * before completion or after a failure gives null in this stub, unlike Play services, whose
 * getResult throws.
 */
class Task<TResult> internal constructor() {
    private val listeners = ArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    var isComplete = false
        private set
    var result: TResult? = null
        private set
    var exception: Exception? = null
        private set
    val isSuccessful get() = isComplete && exception == null

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> =
        whenComplete { @Suppress("UNCHECKED_CAST") if (exception == null) listener.onSuccess(result as TResult) }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> =
        whenComplete { exception?.let { listener.onFailure(it) } }

    fun addOnCompleteListener(listener: OnCompleteListener<in TResult>): Task<TResult> =
        whenComplete { listener.onComplete(this) }

    private fun whenComplete(action: () -> Unit): Task<TResult> {
        synchronized(listeners) {
            if (!isComplete) {
                listeners.add(action)
                return this
            }
        }
        main.post(action)
        return this
    }

    internal fun complete(value: TResult?, error: Exception?): Boolean {
        val pending: List<() -> Unit>
        synchronized(listeners) {
            if (isComplete) return false
            result = value
            exception = error
            isComplete = true
            pending = ArrayList(listeners)
            listeners.clear()
        }
        pending.forEach { main.post(it) }
        return true
    }
}
