package com.sybedor.api.external.communication;

/**
 * The version arrives as a float, the same type getMostRecentServerVersion() returns.
 */
public interface LVMVersionCheckListener {

    /**
     * Called when the latest server version check has finished
     * @param serverVersion the most recent version available on the server
     */
    void onVersionCheckComplete(float serverVersion);

}
