/*
 * Checks the firmware, repair-lookup and analytics code under Robolectric, against local vendor
 * servers started before each test. The firmware tests feed replies straight into the download and
 * version-check callbacks and record what their listeners hear in heard. Other tests open real
 * connections to the pinned HTTPS host or to a silent socket. The repair test runs results through
 * RepairLookupHandler into a forwarder. The analytics test changes the default locale and the
 * HTTPS proxy port to decide whether each event is sent, skipped or stored.
 */
package com.sybedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.baas.reportbody.LVMBaaSReport;
import com.sybedor.api.external.firmware.FirmwareException;
import com.sybedor.api.external.firmware.LVMFirmwareDownloadListener;
import com.sybedor.api.external.firmware.LVMFirmwareStatus;
import com.sybedor.api.external.interfaces.LVMBaaSResponseListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import servers.VendorServers;

/** The rules the firmware, repair-info and analytics jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareAndServicesRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * What the listeners heard, in order. Each test gets a fresh list.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Preferences and the reporter are initialised before any code under test reads them, and
        // the firmware directory property is set ahead of starting the vendor servers.
        AppPreferences.instance.init(context);
        ReporterHolder.init();
        System.setProperty("firmware.dir", "stubs/host/servers/data/firmware");
        VendorServers.start();
    }

    /**
     * Builds a fresh callback for each reply, all working on the given updater. Only completion is
     * recorded, as the status followed by the code.
     */
    private FirmwareDownloadCallback download(FirmwareManager updater) {
        return new FirmwareDownloadCallback(updater, new LVMFirmwareDownloadListener() {
            @Override
            public void onFirmwareDownloadStarted() {
            }

            @Override
            public void onFirmwareDownloadCompleted(LVMFirmwareStatus status, int code) {
                heard.add(status + " " + code);
            }
        });
    }

    /**
     * Builds length bytes of ASCII '0' with the footer written 30 bytes from the end; image(600,
     * ...) holds the footer from index 570. The length must be at least 30 and the footer at most
     * 30 bytes, or arraycopy throws.
     */
    private static byte[] image(int length, String footer) {
        byte[] image = new byte[length];
        Arrays.fill(image, (byte) '0');
        byte[] text = footer.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, image, length - 30, text.length);
        return image;
    }

    @Test
    public void aDownloadedImageIsKeptOnlyWhenItPassesTheChecks() {
        FirmwareManager updater = new FirmwareManager();
        // Marked active as if a download were under way; the failures below must clear it.
        updater.downloadActive = true;
        // In order: a text reply gives INVALID_CUSTOM_VERSION. A 499-byte image, a different
        // footer and a 601-byte image each give DOWNLOAD_FAILED 110004. An unknown host gives
        // 120003.
        download(updater).onDownloaded("OK", "Firmware version not found".getBytes(StandardCharsets.US_ASCII));
        download(updater).onDownloaded("OK", image(499, "ContosoDevices 4.20"));
        download(updater).onDownloaded("OK", image(600, "Contoso 4.20"));
        download(updater).onDownloaded("OK", image(601, "ContosoDevices 4.20"));
        download(updater).onDownloadFailed("UNKNOWN_HOST");
        assertNull(updater.firmwareData);
        assertFalse(updater.downloadActive);
        byte[] valid = image(600, "ContosoDevices 4.20");
        // These are 600 valid bytes plus a trailing newline. The newline is dropped before the
        // checks, so the stored image equals the 600 bytes, while the 601 bytes of '0' padding
        // above fail.
        byte[] withNewline = Arrays.copyOf(valid, 601);
        withNewline[600] = '\n';
        download(updater).onDownloaded("OK", withNewline);
        assertArrayEquals(valid, updater.firmwareData);
        assertEquals(Arrays.asList("INVALID_CUSTOM_VERSION 110004", "DOWNLOAD_FAILED 110004", "DOWNLOAD_FAILED 110004",
                "DOWNLOAD_FAILED 110004", "DOWNLOAD_FAILED 120003", "DOWNLOAD_COMPLETE 110005"), heard);
    }

    @Test
    public void aDownloadFromAServerThatStopsAnsweringEndsInATimeout() throws Exception {
        // A backlog of 1 on loopback: the system accepts the connection but nothing ever answers,
        // so the request can only end by timing out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String[] result = new String[1];
            // doInBackground is called directly on its own thread. The one-element array carries
            // the result out of the lambda, and first holds the message.
            Thread download = new Thread(() -> result[0] = new DownloadTask(null).doInBackground(
                    new DownloadRequest("https://127.0.0.1:" + silent.getLocalPort() + "/FW", "fw.tmp")).first);
            download.start();
            // Waits at most 30 seconds. If the task is still running, the result stays null and
            // the assert fails.
            download.join(30_000);
            assertEquals("Request Timed out, Please try again later", result[0]);
        }
    }

    @Test
    public void theServersVersionIsKeptOnlyWhenItIsANumber() {
        FirmwareCheckCallback check = new FirmwareCheckCallback(new FirmwareVersionChecker(version -> heard.add(String.valueOf(version))));
        check.onDownloaded("OK", "4.20".getBytes(StandardCharsets.US_ASCII));
        check.onDownloaded("OK", "no firmware".getBytes(StandardCharsets.US_ASCII));
        check.onDownloadFailed("Server returned HTTP 500");
        // The reply 4.20 is kept as the float 4.2, while a non-number and a failed request each
        // report 0.0. Only the number is written to the preferences.
        assertEquals(Arrays.asList("4.2", "0.0", "0.0"), heard);
        assertEquals(4.2f, AppPreferences.instance.preferences.getFloat("MOST_RECENT_SERVER_FW", 0f), 1e-6f);
    }

    @Test(expected = FirmwareException.class)
    public void anUpgradeWithoutALinkFails() throws Exception {
        FirmwareManager updater = new FirmwareManager();
        updater.firmwareData = image(600, "ContosoDevices 4.20");
        // The image is loaded but the adapter sits on a fresh BleConnection, so starting the
        // upgrade throws FirmwareException.
        updater.startUpgrade(new ObdAdapter(new BleConnection()), null);
    }

    @Test
    public void thePinnedHostCheckTakesOnlyTheVendorsHostsThatTheCertificateNames() throws Exception {
        // Makes a real request through the TLS 1.2 factory with the pinned verifier. Status 200
        // shows that the verifier accepted this host and its certificate.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://firmware.example/FW?cmd=version").openConnection();
        connection.setSSLSocketFactory(new Tls12SocketFactory());
        connection.setHostnameVerifier(new PinnedHostnameVerifier());
        assertEquals(200, connection.getResponseCode());
        // The proxy answers any call with the certificates from the live connection, so the
        // verifier can be tried against other host names.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[] {SSLSession.class},
                (proxy, method, args) -> connection.getServerCertificates());
        PinnedHostnameVerifier check = new PinnedHostnameVerifier();
        assertTrue(check.verify("api.gammavendor.example", session));
        // a vendor's host that the certificate does not name
        assertFalse(check.verify("www.alphavendor.example", session));
        // A vendor's name followed by another domain is refused as well.
        assertFalse(check.verify("gammavendor.example.attacker.example", session));
        // A name that only begins with the pinned host is refused too.
        assertFalse(check.verify("firmware.example.org", session));
    }

    @Test
    public void aRepairLookupReachesTheListenerAsAReportOrAnError() {
        LVMBaaSReport[] report = new LVMBaaSReport[1];
        RepairResponseForwarder forwarder = new RepairResponseForwarder(new LVMBaaSResponseListener() {
            @Override
            public void onError(LVMResult status) {
                heard.add("error " + status.getResultId());
            }

            @Override
            public void requestComplete(LVMResult status, LVMBaaSReport baasReport) {
                report[0] = baasReport;
                heard.add("complete " + status.getResultId());
            }
        });
        // Sending with these arguments already gives the forwarder its first error 4102.
        RepairRequester.sendRepairRequest(forwarder, "1G1ZD5ST9KF123456", new String[] {"P0300"}, "");
        // A failed result also becomes error 4102; the successful JSON below becomes complete 4101
        // with a parsed report.
        new RepairLookupHandler(forwarder).handleResult(new ResultHolder(false, "Server returned HTTP 500"));
        new RepairLookupHandler(forwarder).handleResult(new ResultHolder(true,
                "{\"Assets\":[{\"DTCAsset\":{\"Code\":\"P0420\",\"DTCDescription\":{\"Text\":\"Catalyst\"}},"
                        + "\"FixAsset\":[{\"Text\":\"Replace catalytic converter\",\"Category\":\"Exhaust\"}]}]}"));
        assertEquals(Arrays.asList("error 4102", "error 4102", "complete 4101"), heard);
        // The JSON names map onto the report's fields: DTCAsset to dtcAsset, DTCDescription to
        // Description and FixAsset to fixAssets. RequestsRemaining is absent, so it stays null.
        assertEquals("Catalyst", report[0].Assets[0].dtcAsset.Description.Text);
        assertEquals("Exhaust", report[0].Assets[0].fixAssets[0].Category);
        assertNull(report[0].RequestsRemaining);
    }

    @Test
    public void analyticsAreNotSentFromTheEuOrTheUkAndFailedOnesAreSentLater() throws Exception {
        ResultProcessor processor = new ResultProcessor();
        // The servers keep everything they have received, so only events that arrive after this
        // point count.
        int before = VendorServers.received.size();
        Locale locale = Locale.getDefault();
        String proxyPort = System.getProperty("https.proxyPort");
        try {
            // Under the UK locale this event is never sent, and the two events counted later are
            // the other two.
            Locale.setDefault(Locale.UK);
            processor.logAnalytics(context, new JSONObject().put("type", "uk"));
            Locale.setDefault(Locale.US);
            // the server cannot be reached: the event is kept
            System.setProperty("https.proxyPort", "1");
            processor.logAnalytics(context, new JSONObject().put("type", "unreached"));
            // Waits up to 10 seconds for the failed send to land in the report store, which may
            // not exist until then.
            for (long end = System.currentTimeMillis() + 10_000; processor.reportStore == null || processor.reportStore.getReports().isEmpty(); Thread.sleep(10)) {
                assertTrue(System.currentTimeMillis() < end);
            }
            // Restoring the port lets the next send through, and the stored event goes out again,
            // so both events arrive.
            System.setProperty("https.proxyPort", proxyPort);
            processor.logAnalytics(context, new JSONObject().put("type", "us"));
            for (long end = System.currentTimeMillis() + 10_000; VendorServers.received.size() < before + 2; Thread.sleep(10)) {
                assertTrue(System.currentTimeMillis() < end);
            }
        } finally {
            Locale.setDefault(locale);
            System.setProperty("https.proxyPort", proxyPort);
        }
        List<String> types = new ArrayList<>();
        for (String event : VendorServers.received.subList(before, before + 2)) {
            types.add(new JSONObject(event).getString("type"));
        }
        // Either order is accepted, since the two sends may arrive in any order.
        assertTrue(types.toString(), types.containsAll(Arrays.asList("unreached", "us")));
        // Once the stored event has been sent again, it leaves the store.
        for (long end = System.currentTimeMillis() + 10_000; !processor.reportStore.getReports().isEmpty(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }
}
