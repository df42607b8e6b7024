/*
 * run makes sure the processor holds a single report store, created lazily under the processor's
 * lock. It then enqueues one POST for each cached event and one for the new event. Each request's
 * outcome goes to its AnalyticsCallback, which carries the store, the processor's listener, the
 * cached id (null for the new event), the payload and the event key. The calls are asynchronous,
 * so run returns before any answer.
 */
package com.sybedor;

import android.content.Context;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts one analytics event to the analytics server, after the cached events that earlier uploads
 * could not send. AnalyticsCallback caches a failed new event and drops a sent cached one.
 */
public final class AnalyticsSendTask implements Runnable {
    public static final String ANALYTICS_URL = "https://analytics.gammavendor.example/events";
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final OkHttpClient client = new OkHttpClient();

    public final ResultProcessor processor;
    public final Context context;
    public final String payload;
    public final String eventType;

    public AnalyticsSendTask(ResultProcessor processor, Context context, String payload, String eventType) {
        this.processor = processor;
        this.context = context;
        this.payload = payload;
        this.eventType = eventType;
    }

    @Override
    public final void run() {
        // Locking on the processor means tasks running at the same time create only one store.
        synchronized (processor) {
            if (processor.reportStore == null) {
                processor.reportStore = new AnalyticsReportStore(context);
            }
        }
        AnalyticsReportStore store = processor.reportStore;
        for (Map.Entry<String, ?> cached : store.getReports().entrySet()) {
            // The stored value is "eventKey\npayload"; the limit of 2 splits at the first newline
            // only, so newlines inside the payload survive.
            String[] keyAndPayload = String.valueOf(cached.getValue()).split("\n", 2);
            send(new AnalyticsCallback(store, processor.eventListener, cached.getKey(), keyAndPayload[1], keyAndPayload[0]));
        }
        send(new AnalyticsCallback(store, processor.eventListener, null, payload, eventType));
    }

    public static void send(AnalyticsCallback callback) {
        // Every event goes to the same URL as JSON; enqueue runs the call on OkHttp's own threads
        // and reports to the callback.
        Request request = new Request.Builder().url(ANALYTICS_URL).post(RequestBody.create(callback.analyticsPayload, JSON)).build();
        client.newCall(request).enqueue(callback);
    }
}
