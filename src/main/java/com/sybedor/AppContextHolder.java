/*
 * Holds an Android Context in a final field set once at construction.
 */
package com.sybedor;

import android.content.Context;

public final class AppContextHolder {
    public final Context context;

    public AppContextHolder(Context appContext) {
        this.context = appContext;
    }
}
