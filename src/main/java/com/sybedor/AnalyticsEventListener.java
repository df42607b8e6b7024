package com.sybedor;

/**
 * Marks the receiver of analytics upload outcomes that AnalyticsCallback holds; it declares no
 * callbacks.
 */
public interface AnalyticsEventListener {
}
