package com.sybedor;

/**
 * ResultProcessor's analytics event listener, handed to each upload's AnalyticsCallback.
 */
public final class ScanAnalyticsListener implements AnalyticsEventListener {
}
