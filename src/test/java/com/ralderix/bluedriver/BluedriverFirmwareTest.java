/*
 * Robolectric tests that drive the Bluedriver plugin through a Host, the way a web caller would,
 * against a simulated OBD sensor and local vendor servers. Before each test the servers start with
 * firmware, repair and report data folders. Each test then builds a fresh host and sensor, grants
 * permissions and issues plugin calls whose resolve or reject results collect in host.results. The
 * helpers step the host until enough matching results or listener messages arrive, within fixed
 * time limits. Some tests use reflection to reach the plugin's gateway proxy, so they can call the
 * repair-info and vehicle-info methods directly and read the sensor state.
 */
package com.ralderix.bluedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.host.Host;
import com.ralderix.hercules3.MainActivity;
import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.LVMStrings;
import com.sybedor.api.external.baas.reportbody.LVMBaaSReport;
import com.sybedor.api.external.communication.LVMVehicleInfoListener;
import com.sybedor.api.external.interfaces.LVMBaaSResponseListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import sensor.ObdSensor;
import servers.VendorServers;

/** The firmware jobs of the plugin, and the gateway's repair-info, vehicle-info and analytics calls. */
@RunWith(RobolectricTestRunner.class)
public class BluedriverFirmwareTest {

    /**
     * The device name passed to connectTo and to scan.
     */
    private static final String SENSOR = "BlueDriver 4B21";
    /**
     * The VIN for the repair, vehicle-info and scan calls, which the stub data answers as a 2019
     * Chevrolet Malibu.
     */
    private static final String VIN = "1G1ZD5ST8KF123456";
    /**
     * Root of the stub server data, and each system property below points to a folder inside it.
     */
    private static final String DATA = "stubs/host/servers/data/";

    private Host host;
    private ObdSensor sensor;
    /** What the gateway's listeners were told, as text. */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void startServers() throws Exception {
        // anImageThatFailsTheChecksIsRejectedAndNotFlashed sets firmware.dir again after this has
        // run and before its own start().
        System.setProperty("firmware.dir", DATA + "firmware");
        System.setProperty("repair.dir", DATA + "repair");
        System.setProperty("reports.dir", DATA + "reports");
        VendorServers.start();
    }

    @After
    public void stopSensor() {
        // Only tests that called start() have a sensor to close.
        if (sensor != null) {
            sensor.close();
        }
    }

    /**
     * Builds a new Host and sensor on each call, and changes overrides sensor profile properties
     * as name and value pairs such as "sensor.mode", "recovery".
     */
    private void start(String... changes) throws Exception {
        host = new Host(MainActivity.class, System.out);
        sensor = ObdSensor.start("stubs/host/sensor/example-car.properties", changes);
        // Permissions are requested and granted before any other plugin call is made.
        host.call("Bluedriver", "requestPermissions", "{}");
        host.answerPermissions(true);
    }

    private JSONObject connect() throws Exception {
        // connectTo settles once, and that single result is returned.
        return settled("connectTo", "{\"device\":\"" + SENSOR + "\"}", 1).get(0);
    }

    /** Sends a call and waits until it has settled (resolved or rejected) the given number of times. */
    private List<JSONObject> settled(String method, String options, int times) throws Exception {
        // Only results added after this index count, so results of earlier calls are never matched
        // again.
        int before = host.results.size();
        host.call("Bluedriver", method, options);
        // Results are matched by their call field, for example "Bluedriver.downloadFirmware".
        return await(r -> r.optString("call").equals("Bluedriver." + method), before, times);
    }

    private List<JSONObject> await(Predicate<JSONObject> which, int from, int times) throws Exception {
        // Polls for up to 60 seconds and steps the host every 10 ms. Each pass rescans from the
        // given index, so found always holds every match so far.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.step();
            List<JSONObject> found = new ArrayList<>();
            for (int i = from; i < host.results.size(); i++) {
                if (which.test(host.results.get(i))) {
                    found.add(host.results.get(i));
                }
            }
            if (found.size() >= times) {
                return found;
            }
        }
        // fail throws an AssertionError, so the null return below is never reached.
        fail("not settled " + times + " times");
        return null;
    }

    private void awaitHeard(int count) throws Exception {
        // Stops once count messages have arrived or 30 seconds have passed. The assertion then
        // also catches extra messages and shows the whole list as its message.
        for (long end = System.currentTimeMillis() + 30_000; heard.size() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.step();
        }
        assertEquals(heard.toString(), count, heard.size());
    }

    private LVMGatewayProxy proxy() {
        // Reads the private plugins map of the host's bridge and then the Bluedriver plugin's
        // gateway field through reflection, so both field names must match the plugin's code.
        Map<String, Object> plugins = ReflectionHelpers.getField(host.bridge, "plugins");
        return ReflectionHelpers.getField(plugins.get("Bluedriver"), "gateway");
    }

    @Test
    public void getLatestServerFirmwareGivesTheNewestImagesVersion() throws Exception {
        start();
        // The version resolves as a number and is compared with a tolerance of 1e-6.
        assertEquals(4.2, settled("getLatestServerFirmware", "{}", 1).get(0).getJSONObject("resolve").getDouble("version"), 1e-6);
    }

    @Test
    public void theServersVersionDecidesTheUpgradeAlert() throws Exception {
        start();
        // The server check comes first so that the version comparison made on connect has the
        // server's version.
        settled("getLatestServerFirmware", "{}", 1);
        assertEquals("connected", connect().getJSONObject("resolve").getString("status"));
        // the alert follows the connect's resolve, from the connection's thread
        for (long end = System.currentTimeMillis() + 10_000; ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Polls for up to ten seconds for an alert dialog to appear.
            host.step();
        }
        // 4.13 is newer than the 4.1 assumed before any check, older than the server's 4.20
        assertEquals("Upgrade Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void downloadFirmwareStartsThenCompletes() throws Exception {
        start();
        // downloadFirmware settles twice, first as started and then as completed.
        List<JSONObject> results = settled("downloadFirmware", "{}", 2);
        assertEquals("started", results.get(0).getJSONObject("resolve").getString("status"));
        assertEquals("completed", results.get(1).getJSONObject("resolve").getString("status"));
    }

    @Test
    public void anImageThatFailsTheChecksIsRejectedAndNotFlashed() throws Exception {
        File folder = Files.createTempDirectory("firmware").toFile();
        // long enough, but without the footer
        Files.write(new File(folder, "4.30.bin").toPath(), new byte[600]);
        System.setProperty("firmware.dir", folder.getPath());
        start();
        connect();
        // The download's second settle is a rejection rather than completed.
        assertEquals("DOWNLOAD_FAILED", settled("downloadFirmware", "{}", 2).get(1).getString("reject"));
        // the update has no image: it fails, and the sensor stays usable
        assertEquals("DOWNLOAD_FAILED", settled("updateFirmware", "{}", 1).get(0).getString("reject"));
        // The state is read from the gateway through reflection.
        assertEquals(LVMSensorState.Idle, proxy().getSensorState());
        // a gateway without the firmware interface recommends no update
        assertFalse(new LVMGatewayProxy(null).isFirmwareUpdateRecommended());
    }

    @Test
    public void updateFirmwareFlashesTheImageAndTheSensorRestartsWithIt() throws Exception {
        start();
        connect();
        settled("downloadFirmware", "{}", 2);
        // Results before this index are ignored, so the download's settles are not matched.
        int from = host.results.size();
        host.call("Bluedriver", "updateFirmware", "{}");
        // First waits for the final completed-but-disconnected status, then collects every
        // updateFirmware settle from the same index.
        await(r -> "completed-but-disconnected".equals(status(r)), from, 1);
        // Needs at least three settles: started, then progress, and the last one carries progress
        // 1.0.
        List<JSONObject> all = await(r -> r.optString("call").equals("Bluedriver.updateFirmware"), from, 3);
        assertEquals("started", status(all.get(0)));
        assertEquals("progress", status(all.get(1)));
        assertEquals(1.0, all.get(all.size() - 1).optJSONObject("resolve").optDouble("progress"), 1e-6);
        // the sensor drops the link as it restarts; connected again, it runs the new firmware
        for (long end = System.currentTimeMillis() + 30_000; proxy().getSensorState() != LVMSensorState.Disconnected
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Polls for up to 30 seconds for the gateway to report Disconnected.
            host.step();
        }
        assertEquals(LVMSensorState.Disconnected, proxy().getSensorState());
        assertEquals("connected", connect().getJSONObject("resolve").getString("status"));
        // After reconnecting, the firmware reads 4.2, the same version getLatestServerFirmware
        // gives.
        assertEquals(4.2, settled("getFirmware", "{}", 1).get(0).getJSONObject("resolve").getDouble("firmware"), 1e-6);
    }

    @Test
    public void updateFirmwareFlashesASensorFoundInItsBootLoader() throws Exception {
        // The sensor profile starts in recovery mode, so connectTo resolves as recoveryMode
        // instead of connected.
        start("sensor.mode", "recovery");
        assertEquals("recoveryMode", connect().getJSONObject("resolve").getString("status"));
        settled("downloadFirmware", "{}", 2);
        int from = host.results.size();
        host.call("Bluedriver", "updateFirmware", "{}");
        await(r -> "completed-but-disconnected".equals(status(r)), from, 1);
        // The sensor's profile then records the flashed version 4.20 and normal mode.
        assertEquals("4.20", sensor.profile.getProperty("sensor.firmware"));
        assertEquals("normal", sensor.profile.getProperty("sensor.mode"));
    }

    private static String status(JSONObject result) {
        // A settled result carries either a resolve object with a status or a reject string, and
        // this returns whichever is present.
        JSONObject resolve = result.optJSONObject("resolve");
        return resolve == null ? result.optString("reject") : resolve.optString("status");
    }

    @Test
    public void updateFirmwareWithoutASensorIsRejected() throws Exception {
        start();
        // With no connectTo call, the update is rejected with this text.
        assertEquals("BLUETOOTH NOT CONNECTED", settled("updateFirmware", "{}", 1).get(0).getString("reject"));
    }

    @Test
    public void performRepairInfoRequestGivesTheReportOfTheCodesTheServerKnows() throws Exception {
        start();
        // A one-element array lets the anonymous listener hand the report back to the test.
        LVMBaaSReport[] report = new LVMBaaSReport[1];
        proxy().performRepairInfoRequest(new LVMBaaSResponseListener() {
            @Override
            public void onError(LVMResult status) {
                heard.add("error " + status);
            }

            @Override
            public void requestComplete(LVMResult status, LVMBaaSReport baasReport) {
                report[0] = baasReport;
                heard.add("complete " + status.getResultId());
            }
        }, VIN, new String[] {"P0300", "P0171"});
        // Waits up to 30 seconds for the single listener message.
        awaitHeard(1);
        assertEquals("complete 4101", heard.get(0));
        // Only one of the two codes sent comes back as an asset, and it is P0300.
        assertEquals(1, report[0].Assets.length);
        assertEquals("P0300", report[0].Assets[0].dtcAsset.Code);
        assertEquals("Replace spark plugs", report[0].Assets[0].fixAssets[0].Text);
        // The report must carry a count of remaining requests.
        assertNotNull(report[0].RequestsRemaining);
    }

    @Test
    public void vehicleInformationGivesYmmeTsbsAndRecallsOfTheVin() throws Exception {
        start();
        LVMVehicleInfoListener listener = new LVMVehicleInfoListener() {
            @Override
            public void onYearMakeModelEngineInfoRequestComplete(LVMResult status, String year, String make, String model, String engine) {
                // Joins the four values with | and marks a reply whose status is FAIL.
                heard.add(String.join("|", year, make, model, engine) + (status.getResultId() == LVMStrings.FAIL ? " as a failure" : ""));
            }

            @Override
            public void onTSBRequestComplete(LVMResult status, String tsbInfo) {
                heard.add(tsbInfo);
            }

            @Override
            public void onRecallRequestComplete(LVMResult status, String recallInfo) {
                heard.add(recallInfo);
            }

            @Override
            public void onError(LVMResult status) {
                heard.add("error " + status.getDescription());
            }
        };
        proxy().retrieveYearMakeModelEngineInformation(VIN, listener);
        proxy().retrieveTSBInformation(VIN, listener);
        // Waiting for two messages before asking for recalls keeps the recall text as the third
        // entry in heard.
        awaitHeard(2);
        proxy().retrieveRecallInformation(VIN, listener);
        awaitHeard(3);
        // Without the failure suffix, the lookup reported success.
        assertEquals("2019|Chevrolet|Malibu|1.5L L4 Turbo", heard.get(0));
        assertTrue(heard.get(1), heard.get(1).startsWith("TSB 19-NA-123"));
        assertTrue(heard.get(2), heard.get(2).startsWith("Recall 19V-456"));
    }

    @Test
    public void aScanSendsItsAnalyticsEvent() throws Exception {
        start();
        connect();
        // Counts the messages received before the scan, so the first new one is the scan's event.
        int before = VendorServers.received.size();
        host.call("Bluedriver", "scan", "{\"vin\":\"" + VIN + "\",\"device\":\"" + SENSOR + "\",\"type\":\"CEL\"}");
        for (long end = System.currentTimeMillis() + 30_000; VendorServers.received.size() == before && System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Polls for up to 30 seconds for any new message at the vendor servers.
            host.step();
        }
        JSONObject event = new JSONObject(VendorServers.received.get(before));
        assertEquals("logScanStarted", event.getString("type"));
        assertEquals(VIN, event.getString("vin"));
        assertEquals("CEL", event.getString("scanType"));
        // Year and make match the vehicle data that the vehicle-info test gets for the same VIN.
        assertEquals(2019, event.getInt("year"));
        assertEquals("Chevrolet", event.getString("man"));
    }
}
