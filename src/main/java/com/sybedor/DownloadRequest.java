package com.sybedor;

/**
 * One download for DownloadTask: the URL, the file name the result is reported under, and the
 * credentials ProxyAuthenticator answers with when useCredentials is set.
 */
public final class DownloadRequest {
    public final String url;
    public final String fileName;
    public String clientName;
    public String buildName;
    public boolean useCredentials;

    public DownloadRequest(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }
}
