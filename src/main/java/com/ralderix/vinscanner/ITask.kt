/*
 * Listener contract for a recognition job that yields an ITaskResult. Each add method returns the
 * task, so calls can be chained.
 */
package com.ralderix.vinscanner

import java.util.concurrent.Executor

interface ITask {
    fun addOnCompleteListener(onComplete: ITaskCallback<ITaskResult>): ITask
    fun addOnFailureListener(
        executor: Executor,
        onFailure: ITaskCallback<Exception>
    ): ITask

    fun addOnSuccessListener(
        executor: Executor,
        onSuccess: ITaskCallback<ITaskResult>
    ): ITask
}
