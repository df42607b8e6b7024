/*
 * Merges up to three recognition sources into one shared TaskResult and relays it to ITask
 * listeners. Callers assign text, barcode and syledex first, because each add method hooks only
 * the sources that are non-null at that moment. The text source fills result.text, while barcode
 * and syledex both fill result.barcode as BarcodeResult lists. The flags success, complete and
 * failure cache the outcome, so listeners added later fire at once.
 */
package com.ralderix.vinscanner

import android.graphics.Rect
import com.syledex.Syledex
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.text.Text
import com.ralderix.vinscanner.v1.BarcodeResult
import com.ralderix.vinscanner.v1.SyledexTask
import java.util.concurrent.Executor

/**
 * Wraps up to three recognition tasks (ML Kit text, ML Kit barcode, Syledex) and merges their
 * output into one TaskResult.
 */
class Task : ITask {
    /**
     * Set only by addOnCompleteListener, either when all set sources succeed or when any source
     * fails.
     */
    private var complete = false
    private var success = false
    private var failure:Exception? = null
    /**
     * One instance is shared by every listener, so all callers see the same fields.
     */
    private var result: ITaskResult = TaskResult()

    /**
     * These must be assigned before listeners are added, and the checks below treat a null source
     * as already done.
     */
    var text: com.google.android.gms.tasks.Task<Text>? = null
    var barcode: com.google.android.gms.tasks.Task<List<Barcode>>? = null
    var syledex: SyledexTask? = null


    override fun addOnSuccessListener(
        executor: Executor,
        onSuccess: ITaskCallback<ITaskResult>
    ): ITask {
        // A later listener gets the cached result right away and does not register on the sources
        // again.
        if(success){
            onSuccess.onReady(result)
        }else{
            var gotText = false
            // This flag is shared by barcode and syledex, so whichever of those two succeeds first
            // satisfies the second half of the check.
            var finished = false
            // Reports the result once every task that was set has arrived
            val check: () -> Unit? = {
                if( (gotText || text == null) && (finished || (barcode == null && syledex == null))){
                    // For example, with text and barcode set and syledex null, the check passes
                    // only after both have succeeded; with only text set, text alone is enough.
                    result?.let { r ->
                        success = true
                        onSuccess.onReady(r)
                    }
                }
            }
            // onSuccess waits for every source that was set, so their fields are filled in by then.
            text?.addOnSuccessListener(executor) {
                gotText = true
                result.text = it
                check()
            }

            barcode?.addOnSuccessListener(executor) {
                finished = true
                // A missing box becomes an empty Rect and a missing raw value becomes an empty
                // string, so every entry is non-null.
                result.barcode = it.map { BarcodeResult(it.boundingBox ?: Rect(), it.rawValue ?: "")}
                check()
            }

            syledex?.addOnSuccessListener(executor){
                finished = true
                // Syledex results carry no box here, so each gets an empty Rect.
                result.barcode = it.map { BarcodeResult(Rect(), it.textualData)}
                check()
            }

        }
        return this
    }

    override fun addOnCompleteListener(onComplete: ITaskCallback<ITaskResult>): ITask {
        // The cached result is replayed once complete has been set by an earlier success or
        // failure.
        if(complete){
            onComplete.onReady(result)
        }else{
            var gotText = false
            var finished = false
            // Reports the result once every task that was set has arrived
            val check: () -> Unit? = {
                if( (gotText || text == null) && (finished || (barcode == null && syledex == null))){
                    result?.let { r ->
                        complete = true
                        onComplete.onReady(r)
                    }
                }
            }
            // No executor is passed here, so the gms text and barcode tasks call back on the main
            // thread.
            text?.addOnSuccessListener {
                gotText = true
                result.text = it
                check()
            }


            barcode?.addOnSuccessListener {
                finished = true
                result.barcode = it.map { BarcodeResult(it.boundingBox ?: Rect(), it.rawValue ?: "")}
                check()
            }

            syledex?.addOnSuccessListener {
                finished = true
                result.barcode = it.map { BarcodeResult(Rect(), it.textualData)}
                check()
            }

            // A failed task completes too, with what the others have filled in.
            val failed: () -> Unit? = {
                complete = true
                onComplete.onReady(result)
            }
            // Each failing source calls failed, which reports whatever fields the other sources
            // have filled so far.
            text?.addOnFailureListener { failed() }
            barcode?.addOnFailureListener { failed() }
            syledex?.addOnFailureListener { failed() }
        }
        return this
    }

    override fun addOnFailureListener(
        executor: Executor,
        onFailure: ITaskCallback<Exception>
    ): ITask {
        // A recorded failure is replayed immediately to a late listener.
        if(failure != null){
            onFailure.onReady(failure!!)
        }else{
            // This reads the field only after a source listener below has stored the exception, so
            // the non-null assertion holds on those calls.
            val check: () -> Unit? = {
                onFailure.onReady(failure!!)
            }
            // The exception is kept in the class field so that later addOnFailureListener calls
            // can replay it. Each failing source overwrites it and notifies onFailure again.
            text?.addOnFailureListener { failure ->
                this.failure = failure
                check()
            }

            barcode?.addOnFailureListener { failure ->
                this.failure = failure
                check()
            }

            syledex?.addOnFailureListener { failure ->
                this.failure = failure
                check()
            }
        }
        return this
    }
}
