/*
 * Wraps one SyledexHelper.scanImage call in a Play services Task so callers can attach success
 * listeners. The scan starts only when execute is called. Its callback copies the results, stores
 * them, marks the task complete and successful, then invokes each success listener in the order
 * added. getResult, isComplete and isSuccessful read the fields that callback sets.
 */
package com.ralderix.vinscanner.v1

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import com.syledex.Syledex.Result
import com.syledex.SyledexConfig
import com.syledex.SyledexHelper
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

/**
 * Adapts SyledexHelper.scanImage to the Task interface; nothing is scanned until execute() is
 * called.
 */
class SyledexTask(val context: Context, val image: Bitmap, val syledexConfig: SyledexConfig): Task<List<Result>>() {
    private var cancelled: Boolean = false
    private var completed: Boolean = false
    private var successful: Boolean = false
    private var exception: Exception? = null
    private var result: List<Result>? = null

    /**
     * Add listeners before execute, because the callback calls only those already in the list.
     */
    private val onFail: MutableList<OnFailureListener> = mutableListOf()
    private val onSuccess: MutableList<OnSuccessListener<in List<Result>>> = mutableListOf()

    /**
     * Valid only after the scan callback has run; before that, result is null and !! throws
     * NullPointerException.
     */
    override fun getResult(): List<Result> {
        return result!!;
    }

    /**
     * Same as getResult; exceptionType is not used.
     */
    override fun <X : Throwable?> getResult(exceptionType: Class<X>): List<Result> {
        return getResult();
    }

    override fun getException(): Exception? {
        return exception
    }

    override fun isCanceled(): Boolean {
        return cancelled
    }

    override fun isComplete(): Boolean {
        return completed
    }

    override fun isSuccessful(): Boolean {
        return successful;
    }

    override fun addOnFailureListener(listener: OnFailureListener): Task<List<Result>> {
        this.onFail.add(listener)
        return this;
    }

    /**
     * The executor is not used; this listener goes into the same list as the others.
     */
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<List<Result>> {
        this.onFail.add(listener)
        return this;
    }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): Task<List<Result>> {
        // TODO: Handle failures
        this.onFail.add(listener)
        return this;
    }

    /**
     * The activity is not used. Success listeners run directly on whichever thread invokes the
     * scan callback.
     */
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in List<Result>>): Task<List<Result>> {
        this.onSuccess.add(listener)
        return this;
    }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in List<Result>>): Task<List<Result>> {
        this.onSuccess.add(listener)
        return this;
    }

    override fun addOnSuccessListener(listener: OnSuccessListener<in List<Result>>): Task<List<Result>> {
        this.onSuccess.add(listener)
        return this
    }

    fun execute(): SyledexTask {
        // The callback's second and third arguments are ignored.
        SyledexHelper.scanImage(image, syledexConfig, { results, _, _ ->

            val resultList= mutableListOf<Result>();
            for (rs in results) {
                resultList.add(rs)
            }

            // Only non-empty result lists are printed to standard output.
            if (resultList.isNotEmpty()) {
                println(resultList.toString())
            }

            // Success is recorded even for an empty list. The fields are set before the listeners
            // run, so a listener can already call getResult.
            result = resultList
            completed = true
            successful = true

            for (listener in onSuccess) {
                listener.onSuccess(resultList)
            }
        }, context)

        // Returns this for chaining. The result arrives only when scanImage calls back, which may
        // happen after this returns.
        return this;
    }
}
