/*
 * Downloads one HTTPS resource into memory on a background thread and reports the outcome through
 * the listener. doInBackground returns a pair whose first element is either a file name, "OK", or
 * an error text, with the bytes read or an empty array. onPostExecute tells success from failure
 * only by that text and calls onDownloaded or onDownloadFailed. Before connecting, the task
 * changes process-wide defaults: the Authenticator and the default SSL socket factory.
 */
package com.sybedor;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public final class DownloadTask extends AsyncTask<DownloadRequest, Integer, Pair<String, byte[]>> {

    public final DownloadListener listener;


    public DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public Pair<String, byte[]> doInBackground(DownloadRequest... downloadParams) {
        // Only the first request is used; any others are ignored.
        DownloadRequest downloadRequest = downloadParams[0];
        byte[] data = null;
        int count;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input = null;
        String fileName = downloadRequest.fileName;
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(downloadRequest.url);

            // Authenticator.setDefault is global and stays after this task, so later requests
            // without credentials still use the last one installed.
            if (downloadRequest.useCredentials) {
                // install an authenticator for this request
                Authenticator.setDefault(new ProxyAuthenticator(downloadRequest));
            }

            // This static setter affects every HttpsURLConnection opened afterwards in the
            // process, not just this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory());
            // A plain http URL fails this cast, and the general Exception handler turns that into
            // DOWNLOAD_ISSUE.
            connection = (HttpsURLConnection) url.openConnection();

            // Asking for an uncompressed body keeps the reported content length in line with the
            // bytes actually read.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setHostnameVerifier(new PinnedHostnameVerifier());
            // Both the connect and each read time out, so a stalled server ends the task.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();

                long totalRead = 0;
                byte[] chunk = new byte[4096];
                while ((count = input.read(chunk)) != -1) {
                    // Cancellation is checked once per chunk, so a stalled read still waits out
                    // its timeout first.
                    if (isCancelled()) {
                        return new Pair<>("CANCELED", new byte[0]);
                    } else {

                        totalRead += count;
                        // publishing the progress, only if total length is known
                        if (fileLength > 0) {
                            // The product is taken in long so large files cannot overflow; for
                            // example 2048 of 8192 bytes gives 25.
                            publishProgress((int) ((totalRead * 100) / fileLength));
                        }
                        output.write(chunk, 0, count);
                    }
                }
                data = output.toByteArray();


            } else {
                //no 200 OK.
                return new Pair<>("Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage(), new byte[0]);
            }
            // onPostExecute treats "OK" as success, so this name is replaced; other names succeed
            // only if they contain one of its listed suffixes.
            if (fileName.equals("fw.tmp")) {
                fileName = "OK";

            }
            return new Pair<>(new String(fileName.getBytes()), data);
        } catch (NullPointerException e) {
            LogUtil.logError("Error Downloading! NPE??");
            return new Pair<>("DOWNLOAD_ISSUE", new byte[0]);
        } catch (UnknownHostException e) {
            LogUtil.logError("Error downloading, unknown host " + e);
            return new Pair<>("UNKNOWN_HOST", new byte[0]);
        } catch (SocketTimeoutException e) {
            return new Pair<>("Request Timed out, Please try again later", new byte[0]);
        } catch (SSLHandshakeException e) {
            LogUtil.logError("Error downloading, SSLHandshakeException");
            return new Pair<>("SSL_HANDSHAKE_ISSUE", new byte[0]);
        } catch (Exception e) {
            LogUtil.logException("Error Downloading!!", e);
            return new Pair<>("DOWNLOAD_ISSUE", new byte[0]);
        } finally {
            // Closing runs on every return path, including cancellation and error responses.
            try {
                output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                LogUtil.logDebug(ignored.getMessage());

            }
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        listener.onOpen();
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The percentage passed in is not forwarded; the listener only learns that progress
        // happened.
        listener.onProgress();
    }

    @Override
    public void onCancelled(Pair<String, byte[]> result) {
        // After cancel, AsyncTask calls this instead of onPostExecute, and the listener is not
        // told.
        super.onCancelled(result);
    }

    @Override
    public void onPostExecute(Pair<String, byte[]> result) {
        // An HTTP error text such as "Server returned HTTP 404 Not Found" contains none of these,
        // so it is reported as a failure.
        if (result.first.equals("OK") || result.first.contains(".vehiclereport")
                || result.first.contains(".gsonveheport") || result.first.contains(".recall")
                || result.first.contains(".tsb")) {

            LogUtil.logDebug("Download Succeeded! result: " + result.first
                    + " payload byte array of length: " + result.second.length);

            listener.onDownloaded(result.first, result.second);
        } else {
            //download failed...
            this.listener.onDownloadFailed(result.first);
            LogUtil.logError("Download Failed, result :" + result.first);


        }
    }
}
