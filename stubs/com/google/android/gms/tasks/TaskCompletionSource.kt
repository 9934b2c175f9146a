/* Stand-in for Play services' TaskCompletionSource: the side that settles a Task. */
package com.google.android.gms.tasks

class TaskCompletionSource<TResult> {
    val task = Task<TResult>()

    fun setResult(result: TResult?) = check(task.complete(result, null)) { "Task is already complete" }

    fun setException(e: Exception) = check(task.complete(null, e)) { "Task is already complete" }
}
