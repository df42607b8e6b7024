/*
 * Posts a JSON repair-lookup payload over HTTPS and turns the outcome into a ResultHolder.
 * sendRepairLookup runs post on a new thread and passes its result to the handler, so the handler
 * is called on that thread. post itself blocks and may be called directly. Every failure it
 * catches becomes an unsuccessful ResultHolder rather than an exception.
 */
package com.sybedor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts a repair lookup to the repair-info server on a background thread, over the same TLS 1.2
 * socket factory and pinned host check as DownloadTask.
 */
public final class RepairLookupClient {
    public static final String LOOKUP_URL = "https://api.gammavendor.example/baas/report";

    public static void sendRepairLookup(final String payload, final ResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.handleResult(post(payload));
            }
        }).start();
    }

    public static ResultHolder post(String payload) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(LOOKUP_URL).openConnection();
            connection.setSSLSocketFactory(new Tls12SocketFactory());
            connection.setHostnameVerifier(new PinnedHostnameVerifier());
            // Each timeout is 8 seconds, so a stalled connect or read ends in the catch below
            // instead of holding the thread indefinitely.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, counts as a failure, and the
            // body is not read.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return new ResultHolder(false, "Server returned HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    body.write(chunk, 0, n);
                }
            }
            return new ResultHolder(true, body.toString("UTF-8"));
        } catch (Exception e) {
            // The message carries the exception's toString, which holds its class name and
            // message.
            return new ResultHolder(false, "Repair lookup failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
