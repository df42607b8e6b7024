package com.sybedor.api.external.clearing.interfaces;

import com.sybedor.api.external.LVMResult;

/**
 * Progress is a fraction, so multiply by 100 for a percentage; for example, 0.4 gives 40%.
 */
public interface LVMClearProgressListener {
    /**
     * Called when the clear operation has finished
     * @param result the result from the clear attempt
     */
    void onClearComplete(LVMResult result);

    /**
     * Called when an error occurs. Successful/potentially successful errors go to the {@link #onClearComplete(LVMResult)} function
     * @param error the error code
     */
    void onError(LVMResult error);

    /**
     * Called when the progress of the clear changes
     * @param progress the progress coefficient (0-1)
     */
    void onProgressUpdate(float progress);
}
