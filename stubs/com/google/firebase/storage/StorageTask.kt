// Stand-in for com.google.firebase.storage.StorageTask (Cloud Storage is not served by the
// registry): a Task of the real play-services-tasks library that hands every call to the task the
// stand-in completed; uploads and downloads here are never paused or cancelled.
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

/**
 * Firebase's StorageTask also offers getSnapshot, progress and paused listeners, and pause, resume
 * and cancel. None of these exist here, so only the Task calls below work.
 */
abstract class StorageTask<R> internal constructor(private val task: Task<R>) : Task<R>() {

    override fun isComplete(): Boolean = task.isComplete
    override fun isSuccessful(): Boolean = task.isSuccessful
    override fun isCanceled(): Boolean = task.isCanceled
    override fun getResult(): R = task.result
    override fun <X : Throwable?> getResult(exceptionType: Class<X>): R = task.getResult(exceptionType)
    override fun getException(): Exception? = task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in R>): StorageTask<R> =
        also { task.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in R>): StorageTask<R> =
        also { task.addOnSuccessListener(executor, listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in R>): StorageTask<R> =
        also { task.addOnSuccessListener(activity, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): StorageTask<R> =
        also { task.addOnFailureListener(listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): StorageTask<R> =
        also { task.addOnFailureListener(executor, listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): StorageTask<R> =
        also { task.addOnFailureListener(activity, listener) }

    override fun addOnCompleteListener(listener: OnCompleteListener<R>): StorageTask<R> =
        also { task.addOnCompleteListener(listener) }
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<R>): StorageTask<R> =
        also { task.addOnCompleteListener(executor, listener) }
    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<R>): StorageTask<R> =
        also { task.addOnCompleteListener(activity, listener) }

    override fun addOnCanceledListener(listener: OnCanceledListener): StorageTask<R> =
        also { task.addOnCanceledListener(listener) }
    override fun addOnCanceledListener(executor: Executor, listener: OnCanceledListener): StorageTask<R> =
        also { task.addOnCanceledListener(executor, listener) }
    override fun addOnCanceledListener(activity: Activity, listener: OnCanceledListener): StorageTask<R> =
        also { task.addOnCanceledListener(activity, listener) }

    override fun <C> continueWith(continuation: Continuation<R, C>): Task<C> =
        task.continueWith(continuation)
    override fun <C> continueWith(executor: Executor, continuation: Continuation<R, C>): Task<C> =
        task.continueWith(executor, continuation)
    override fun <C> continueWithTask(continuation: Continuation<R, Task<C>>): Task<C> =
        task.continueWithTask(continuation)
    override fun <C> continueWithTask(executor: Executor, continuation: Continuation<R, Task<C>>): Task<C> =
        task.continueWithTask(executor, continuation)
    override fun <C> onSuccessTask(continuation: SuccessContinuation<R, C>): Task<C> =
        task.onSuccessTask(continuation)
    override fun <C> onSuccessTask(executor: Executor, continuation: SuccessContinuation<R, C>): Task<C> =
        task.onSuccessTask(executor, continuation)
}
