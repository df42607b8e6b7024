/*
 * Tests the OBD sensor plugin end to end under Robolectric: a Host runs MainActivity and an
 * ObdSensor answers from a car profile, and each test checks the resolve or reject of one plugin
 * method. start builds a new host and sensor for each test, allowBluetooth grants the permission,
 * and connect chains both with connectTo. call sends a method and polls host.results for the first
 * new entry tagged with that method. Some tests read the plugin's gateway field by reflection and
 * call it directly. stopSensor closes the sensor after each test.
 */
package com.ralderix.bluedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.host.Host;
import com.ralderix.hercules3.MainActivity;
import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.LVMStatus;
import com.sybedor.api.external.communication.LVMSensorListener;
import com.sybedor.api.external.communication.SensorConnectionStatus;
import com.sybedor.api.external.mil.LVMMilStatusReport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import sensor.ObdSensor;

@RunWith(RobolectricTestRunner.class)
public class BluedriverPluginTest {

    /**
     * Device name passed to connectTo; getDevices is expected to list exactly this one name for
     * the example car.
     */
    private static final String SENSOR = "BlueDriver 4B21";

    private Host host;
    private ObdSensor sensor;

    /** Starts the app with the example car, changed by key/value pairs (a null value removes the key). */
    private void start(String... changes) throws Exception {
        host = new Host(MainActivity.class, System.out);
        sensor = ObdSensor.start("stubs/host/sensor/example-car.properties", changes);
    }

    private void allowBluetooth() throws Exception {
        // Grants Bluetooth by answering the prompt that requestPermissions raises; the result of
        // that call is not waited for.
        host.call("Bluedriver", "requestPermissions", "{}");
        host.answerPermissions(true);
    }

    private JSONObject connect(String... changes) throws Exception {
        start(changes);
        allowBluetooth();
        // The options JSON is built by hand with SENSOR as the device, and the whole result is
        // returned so tests can read either resolve or reject.
        return call("connectTo", "{\"device\":\"" + SENSOR + "\"}");
    }

    /** Sends a call and waits for its first resolve or reject. */
    private JSONObject call(String method, String options) throws Exception {
        // Only results added after this point are searched, so an earlier result of the same
        // method is not taken for this call's answer.
        int before = host.results.size();
        host.call("Bluedriver", method, options);
        // Polls for up to 30 s, sleeping 10 ms between passes; each pass steps the host and then
        // scans only the new results.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.step();
            for (int i = before; i < host.results.size(); i++) {
                // Results are matched by their call field, written as plugin.method, so results of
                // other calls that arrive meanwhile are skipped.
                if (host.results.get(i).getString("call").equals("Bluedriver." + method)) {
                    return host.results.get(i);
                }
            }
        }
        // fail throws, so the return of null is never reached.
        fail("Bluedriver." + method + " did not settle");
        return null;
    }

    @After
    public void stopSensor() {
        // The field is null when start never ran or ObdSensor.start threw; @After methods run even
        // after a failed test.
        if (sensor != null) {
            sensor.close();
        }
    }

    @Test
    public void bluetoothPermissionIsAskedThenGranted() throws Exception {
        start();
        // Before any request the permission state is prompt.
        assertEquals("prompt", call("checkPermissions", "{}").getJSONObject("resolve").getString("bluetooth"));
        host.call("Bluedriver", "requestPermissions", "{}");
        host.answerPermissions(true);
        // The newest result is read right after answering, without polling, so the granted state
        // must already be recorded when answerPermissions returns.
        assertEquals("granted", host.results.get(host.results.size() - 1).getJSONObject("resolve").getString("bluetooth"));
    }

    @Test
    public void initializeResolves() throws Exception {
        start();
        assertTrue(call("initialize", "{}").has("resolve"));
    }

    @Test
    public void getDevicesListsThePairedSensor() throws Exception {
        start();
        allowBluetooth();
        // The devices array must hold exactly one entry, the sensor name, compared as its JSON
        // text.
        assertEquals("[\"" + SENSOR + "\"]", call("getDevices", "{}").getJSONObject("resolve").getJSONArray("devices").toString());
    }

    @Test
    public void connectToConnectsAndInitializesTheSensor() throws Exception {
        assertEquals("connected", connect().getJSONObject("resolve").getString("status"));
    }

    @Test
    public void connectToAnUnknownDeviceIsRejected() throws Exception {
        start();
        allowBluetooth();
        // A name that does not match the example car's sensor is rejected with the
        // device-not-found code.
        assertEquals("bluedriverDeviceNotFound", call("connectTo", "{\"device\":\"BlueDriver 0000\"}").getString("reject"));
    }

    @Test
    public void connectToANinePinSensorIsRejected() throws Exception {
        // connect forwards the pair to ObdSensor.start, so this car differs from the example one
        // only in its firmware.
        assertEquals("bluedriver9Pin", connect("sensor.firmware", "3.9").getString("reject"));
    }

    @Test
    public void connectToAnOlderSensorShowsTheUpgradeAlert() throws Exception {
        // connectTo still resolves as connected; the alert comes afterwards, so it is polled for
        // below.
        assertEquals("connected", connect("sensor.firmware", "4.05").getJSONObject("resolve").getString("status"));
        // Steps the host for up to 5 s and stops as soon as any alert dialog exists.
        for (long end = System.currentTimeMillis() + 5_000; ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.step();
        }
        assertEquals("Upgrade Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void connectToASensorInItsBootLoaderReportsRecoveryMode() throws Exception {
        // With sensor.mode set to recovery, connectTo resolves rather than rejects, and its status
        // is recoveryMode.
        assertEquals("recoveryMode", connect("sensor.mode", "recovery").getJSONObject("resolve").getString("status"));
    }

    @Test
    public void connectToWhileConnectedKeepsTheNewConnection() throws Exception {
        connect();
        // A second connectTo to the same sensor while the first connection is still open.
        assertEquals("connected", call("connectTo", "{\"device\":\"" + SENSOR + "\"}").getJSONObject("resolve").getString("status"));
        // the reader of the link that the reconnect closed ends later (here within 3 s)
        for (long end = System.currentTimeMillis() + 4_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.step();
        }
        // String.valueOf of opt turns a missing resolve into the text null, so a reject fails the
        // equality instead of throwing JSONException.
        assertEquals("{\"vin\":\"1G1ZD5ST8KF123456\"}", String.valueOf(call("getVin", "{}").opt("resolve")));
    }

    /** The sensor SDK's gateway that the plugin created. */
    private LVMGatewayProxy gateway() {
        // Reads the bridge's private plugins map, then the plugin object's gateway field, by
        // reflection; renaming either field breaks these tests.
        Map<String, Object> plugins = ReflectionHelpers.getField(host.bridge, "plugins");
        return ReflectionHelpers.getField(plugins.get("Bluedriver"), "gateway");
    }

    @Test
    public void aConnectRefusedWhileConnectedKeepsTheSensor() throws Exception {
        connect("sensor.firmware", "4.27");
        LVMGatewayProxy gateway = gateway();
        AtomicReference<String> error = new AtomicReference<>();
        // Asks the gateway for another connection while the plugin already holds one, using an
        // address given only here.
        gateway.connect("00:04:3E:4B:21:07", new LVMSensorListener() {
            public void onError(LVMStatus status, int errCode) {
                error.set(status + " " + errCode);
            }

            public void onSensorHasConnected(SensorConnectionStatus status) {
            }

            public void onSensorHasDisconnected() {
            }

            public void onSensorStateChange(LVMSensorState newState) {
            }

            public void onUpgradeAvailable(float currentSensorVersion, float newFirmwareVersion) {
            }
        });
        // Checked with no wait after connect, so onError must have been delivered before connect
        // returned; if it never ran, the text is null.
        assertEquals("ERROR 9003", error.get());
        // The plugin still reports this sensor's firmware, which shows that the first connection
        // outlived the refused one.
        assertEquals(4.27, call("getFirmware", "{}").getJSONObject("resolve").getDouble("firmware"), 1e-6);
    }

    @Test
    public void disconnectEndsTheConnection() throws Exception {
        connect();
        assertTrue(call("disconnect", "{}").has("resolve"));
        // After disconnect, getVin fails with the same message as an unreadable VIN.
        assertEquals("Failed reading VIN from the vehicle", call("getVin", "{}").getString("reject"));
    }

    @Test
    public void getVinReadsTheVehiclesVin() throws Exception {
        connect();
        assertEquals("1G1ZD5ST8KF123456", call("getVin", "{}").getJSONObject("resolve").getString("vin"));
    }

    @Test
    public void getVinRejectsAVinWithAWrongCheckDigit() throws Exception {
        // Differs from the example car's VIN only in the ninth character, the check digit.
        connect("vin", "1G1ZD5ST9KF123456");
        assertEquals("Failed reading VIN from the vehicle", call("getVin", "{}").getString("reject"));
    }

    @Test
    public void getOdometerReadsTheDistanceInKilometres() throws Exception {
        connect("odometer", "123456.7");
        // The profile's odometer value comes back unchanged as a double, within a tolerance of
        // 1e-6.
        assertEquals(123456.7, call("getOdometer", "{\"vin\":\"1G1ZD5ST8KF123456\"}").getJSONObject("resolve").getDouble("odometer"), 1e-6);
    }

    @Test
    public void getOdometerRejectsVehiclesBefore2019() throws Exception {
        connect();
        // This VIN differs from the connected car's only in its tenth character, the model-year
        // position, and the call is refused.
        assertEquals("Failed reading odometer from the vehicle", call("getOdometer", "{\"vin\":\"1G1ZD5ST8JF123456\"}").getString("reject"));
    }

    @Test
    public void getFirmwareGivesTheSensorsVersion() throws Exception {
        connect("sensor.firmware", "4.27");
        assertEquals(4.27, call("getFirmware", "{}").getJSONObject("resolve").getDouble("firmware"), 1e-6);
    }

    @Test
    public void milStatusReportsTheMilAndTheMonitorsTheCarSupports() throws Exception {
        // A null value removes time.milOn from the profile; that is expected to leave only the
        // time-run-with-MIL-on field unsupported.
        connect("time.milOn", null);
        LVMGatewayProxy gateway = gateway();
        AtomicReference<LVMMilStatusReport> report = new AtomicReference<>();
        gateway.requestMilStatus((result, milReport) -> {
            assertEquals(LVMStatus.SUCCESS, result.getStatus());
            report.set(milReport);
        });
        // This wait never steps the host, so the report has to arrive on another thread; after 10
        // s mil stays null and the next line throws.
        for (long end = System.currentTimeMillis() + 10_000; report.get() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        LVMMilStatusReport mil = report.get();
        assertTrue(mil.milIsOn);
        assertEquals(1200, mil.runTimeSinceEngineStart.value);
        assertEquals(3200, mil.distanceTraveledSiceMilCleared.value);
        assertEquals(150, mil.distanceTraveledWithMilOn.value);
        assertFalse(mil.timeRunWithMilOn.supported);
        assertEquals(4000, mil.timeSinceTroubleCodesCleared.value);
    }

    @Test
    public void getLogsGivesTheZippedLogWrittenWhileConnected() throws Exception {
        connect();
        String data = call("getLogs", "{}").getJSONObject("resolve").getString("base64");
        // Drops the data URL prefix up to the first comma; with no comma indexOf gives -1 and the
        // whole string is decoded.
        byte[] zipped = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        // The decoded bytes are a gzip stream; readAllBytes returns the whole log uncompressed.
        byte[] log = new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes();
        // The log must start with these two bytes and hold the initialization text written during
        // connect.
        assertEquals((byte) 0xBD, log[0]);
        assertEquals(0, log[1]);
        assertTrue(new String(log, StandardCharsets.UTF_8).contains("Starting initialization"));
    }

    @Test
    public void shareLogsSendsTheZippedLogThroughTheFileProvider() throws Exception {
        connect();
        assertTrue(call("shareLogs", "{\"device\":\"" + SENSOR + "\"}").has("resolve"));
        // The last started intent is a chooser whose EXTRA_INTENT carries the send intent, with
        // the log's URI in EXTRA_STREAM.
        Intent chooser = host.started.get(host.started.size() - 1);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralderix.hercules3.bluedriver.provider", log.getAuthority());
        // read returns -1 at end of stream, so this requires the provider to serve at least one
        // byte.
        assertTrue(host.bridge.getContentResolver().openInputStream(log).read() >= 0);
    }

    @Test
    public void aVinListenerThatFailsLeavesTheSensorReady() throws Exception {
        connect();
        LVMGatewayProxy gateway = gateway();
        CountDownLatch heard = new CountDownLatch(1);
        // The listener counts down before throwing, so the latch proves it ran even though it
        // fails.
        gateway.requestVin((result, vin) -> {
            heard.countDown();
            throw new IllegalStateException("listener failed");
        });
        assertTrue(heard.await(10, TimeUnit.SECONDS));
        // A short pause after the listener throws; the plugin's own getVin must still resolve
        // afterwards.
        Thread.sleep(200);
        assertEquals("1G1ZD5ST8KF123456", call("getVin", "{}").getJSONObject("resolve").getString("vin"));
    }
}
