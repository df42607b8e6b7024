package com.sybedor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;

/**
 * Keeps analytics events that could not be sent, so that the next upload retries them. Each event
 * is stored under its own id with its event key in front of the payload.
 */
public final class AnalyticsReportStore {
    public final SharedPreferences preferences;

    public AnalyticsReportStore(Context context) {
        this.preferences = context.getSharedPreferences("LVMANALYTICS", Context.MODE_PRIVATE);
    }

    public final synchronized void saveReport(String payload, String eventKey) {
        preferences.edit().putString(UUID.randomUUID().toString(), eventKey + "\n" + payload).apply();
    }

    public final synchronized void deleteReport(String id) {
        preferences.edit().remove(id).apply();
    }

    /** The cached events by id, each as "eventKey\npayload". */
    public final synchronized Map<String, ?> getReports() {
        return preferences.getAll();
    }
}
