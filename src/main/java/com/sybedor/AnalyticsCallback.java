/*
 * Handles the outcome of one asynchronous HTTP submission of an analytics event and keeps the
 * local report cache in step with it. A null feedbackId marks a new event, which is saved to the
 * cache under eventKey if the call fails. A non-null feedbackId marks a resend of a cached report,
 * which is deleted once the server accepts it. Any other HTTP status is only logged, so nothing is
 * saved or deleted and a cached report stays for a later attempt.
 */
package com.sybedor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class AnalyticsCallback implements Callback {
    public final AnalyticsReportStore cacheWriter;
    public final AnalyticsEventListener listener;
    public final String feedbackId;
    public final String analyticsPayload;
    public final String eventKey;
    public final NullValue helper;

    public AnalyticsCallback(AnalyticsReportStore analyticsReportStore, AnalyticsEventListener analyticsEventListener, String feedbackId, String analyticsPayload, String eventKey) {
        this.cacheWriter = analyticsReportStore;
        this.listener = analyticsEventListener;
        this.feedbackId = feedbackId;
        this.analyticsPayload = analyticsPayload;
        this.eventKey = eventKey;
        this.helper = new NullValue();
    }

    @Override // okhttp3.Callback
    public final void onFailure(Call call, IOException exception) {
        // A network failure has no HTTP status, which is why -1 is reported as the result code
        // below.
        String message = String.format("Error making web call: %s \nSaving analytic event to cache", exception.getLocalizedMessage());
        FileLogger.logError(message, null);
        String localizedMessage = exception.getLocalizedMessage();
        FileLogger.logError("Error submitting analytics: " + localizedMessage + " Result Code: -1", null);
        FileLogger.logWarning("Failed sending analytics");
        // Events that did not come from the cache are saved there for a later retry.
        if (this.feedbackId == null) {
            this.cacheWriter.saveReport(this.analyticsPayload, this.eventKey);
        }
    }

    @Override // okhttp3.Callback
    public final void onResponse(Call call, Response response) {
        // Only 200 and 201 count as accepted; a 204, for example, takes the error branch.
        if (response.code() == 201 || response.code() == 200) {
            if (FileLogger.initialized) {
                FileLogger.enqueue(Log.INFO, "Analytics submitted.", null);
            }
            String cachedId = this.feedbackId;
            if (cachedId != null) {
                this.cacheWriter.deleteReport(cachedId);
            }
            // Both branches close the response so its connection is released.
            response.close();
            return;
        }
        int code = response.code();
        String message = "Error submitting analytics: Error submitting feedback Result Code: " + code;
        FileLogger.logError(message, null);
        FileLogger.logWarning("Failed sending analytics");
        response.close();
    }
}
