/*
 * Runs the plugin's scan against several vehicle profiles and clears single modules through the
 * SDK gateway. connect starts a host and sensor from a profile file, grants the permission and
 * waits for connectTo to resolve. scan sends the call and reads each later result in turn with
 * await, because every progress report is its own result, until state complete or a reject. codes
 * turns the errors array into one sorted string, so assertions do not depend on report order.
 * clear reaches the inner gateway by reflection, and tests that switch profiles close the current
 * sensor before connecting again.
 */
package com.ralderix.bluedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.getcapacitor.host.Host;
import com.ralderix.hercules3.MainActivity;
import com.sybedor.api.external.LVMGateway;
import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.clearing.interfaces.LVMClearProgressListener;
import com.sybedor.api.external.scanning.LVMModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import sensor.ObdSensor;

/** Bluedriver.scan through the plugin, against the sensor stand-in's vehicle profiles. */
@RunWith(RobolectricTestRunner.class)
public class BluedriverScanTest {

    private Host host;
    private ObdSensor sensor;

    /** Connects to the sensor in front of the car of the profile file, changed by key/value pairs. */
    private void connect(String car, String... changes) throws Exception {
        host = new Host(MainActivity.class, System.out);
        sensor = ObdSensor.start("stubs/host/sensor/" + car, changes);
        host.call("Bluedriver", "requestPermissions", "{}");
        host.answerPermissions(true);
        int before = results().size();
        // The device name comes from the profile's sensor.name, and the connectTo result is taken
        // as the next result by position, not by call name.
        host.call("Bluedriver", "connectTo", "{\"device\":\"" + sensor.profile.getProperty("sensor.name") + "\"}");
        assertEquals("connected", await(before + 1).getJSONObject("resolve").getString("status"));
    }

    /** Steps the app until the n-th result of Bluedriver calls has come, and returns it. */
    private JSONObject await(int n) throws Exception {
        // n counts every result since the host started, from 1; waits up to 60 s, stepping every
        // 10 ms.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.step();
            if (results().size() >= n) {
                return results().get(n - 1);
            }
        }
        fail("no result " + n);
        return null;
    }

    private List<JSONObject> results() {
        // Copies host.results on each call, so callers index a snapshot rather than the live list.
        return new ArrayList<>(host.results);
    }

    /** Scans and waits for the state "complete" (or a reject); checks the progress on the way. */
    private JSONObject scan(String vin, String type) throws Exception {
        int before = results().size();
        // The device name here is fixed rather than read from the profile.
        host.call("Bluedriver", "scan", "{\"vin\":\"" + vin + "\",\"device\":\"BlueDriver 4B21\",\"type\":\"" + type + "\"}");
        double last = 0;
        // The loop itself has no bound, but await fails after 60 s without a new result.
        for (int n = before + 1; ; n++) {
            JSONObject result = await(n);
            // Returns the whole result on reject but only the resolve object on completion, so
            // callers read reject or errors accordingly.
            if (result.has("reject")) {
                return result;
            }
            JSONObject scan = result.getJSONObject("resolve");
            // Progress may repeat but must never fall, and the complete state must carry exactly
            // 1.
            assertTrue(scan.getDouble("percentage") >= last);
            last = scan.getDouble("percentage");
            if (scan.getString("state").equals("complete")) {
                assertEquals(1, scan.getDouble("percentage"), 0);
                return scan;
            }
        }
    }

    /**
     * Each error becomes system:code=levels, e.g. ENGINE, P0420 and level PENDING/CONFIRMED give
     * ENGINE:P0420=CONFIRMED/PENDING, joined by spaces.
     */
    private static String codes(JSONObject scan) throws Exception {
        JSONArray errors = scan.getJSONArray("errors");
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < errors.length(); i++) {
            JSONObject error = errors.getJSONObject(i);
            // the statuses of a code come in no fixed order
            String[] levels = error.getString("level").split("/");
            java.util.Arrays.sort(levels);
            codes.add(error.getString("system") + ":" + error.getString("dtc_code") + "=" + String.join("/", levels));
        }
        // sort(null) uses natural String order, so the text does not depend on the order the
        // errors were reported in.
        codes.sort(null);
        return String.join(" ", codes);
    }

    @Test
    public void cdlScanAddsTheCodesOfTheCommonModules() throws Exception {
        connect("cars/gm.properties");
        // A CDL scan reports the engine and ABS codes but not the ELECTRICAL code that ALL adds
        // below.
        assertEquals("ABS:C0035=CURRENT/HISTORY ENGINE:P0300=CONFIRMED ENGINE:P0420=CONFIRMED/PENDING", codes(scan("1G1ZD5ST8KF123456", "CDL")));
    }

    @Test
    public void allScanAddsTheCodesOfEveryModule() throws Exception {
        connect("cars/gm.properties");
        JSONObject scan = scan("1G1ZD5ST8KF123456", "ALL");
        assertEquals("ABS:C0035=CURRENT/HISTORY ELECTRICAL:B1000=CURRENT/HISTORY ENGINE:P0300=CONFIRMED ENGINE:P0420=CONFIRMED/PENDING",
                codes(scan));
        // the make's own description wins over the generic one
        assertTrue(scan.getJSONArray("errors").toString().contains("\"ECU Performance\""));
    }

    @Test
    public void aMakeSupportedOnlyInNorthAmericaGetsACelScanElsewhere() throws Exception {
        Locale before = Locale.getDefault();
        // Changes the JVM default locale; the finally block restores it so later tests run with
        // the original one.
        Locale.setDefault(Locale.GERMANY);
        try {
            connect("cars/mercedes.properties");
            // Under the German locale an ALL scan of this profile returns only the engine code.
            assertEquals("ENGINE:P0300=CONFIRMED", codes(scan("WDDWF4HB6KR123456", "ALL")));
            // back in the US the next scan reads every module again
            Locale.setDefault(Locale.US);
            // Checking only C0035 is enough to show that modules beyond the engine were read.
            assertTrue(codes(scan("WDDWF4HB6KR123456", "ALL")).contains("C0035"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aBadScanTypeIsRejected() throws Exception {
        connect("cars/gm.properties");
        // FULL is not a scan type the plugin accepts; scan returns the whole result here, and its
        // reject text names IllegalArgumentException.
        assertTrue(scan("1G1ZD5ST8KF123456", "FULL").getString("reject").contains("IllegalArgumentException"));
    }

    @Test
    public void bmwScanGoesOnWhenTheInteractionIsContinued() throws Exception {
        connect("cars/bmw.properties");
        int before = results().size();
        host.call("Bluedriver", "scan", "{\"vin\":\"WBA8E9G58GNT12345\",\"device\":\"BlueDriver 4B21\",\"type\":\"CDL\"}");
        // Steps until the screen text shows the interaction prompt, failing once 10 s pass.
        for (long end = System.currentTimeMillis() + 10_000; !host.screen().contains("Interaction Required"); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            host.step();
        }
        // No result arrives while the prompt is shown, so the scan waits for the answer.
        assertEquals(before, results().size());
        // button1 is Android's id for an alert dialog's positive button; tap must report that it
        // found it.
        assertTrue(host.tap("button1"));
        JSONObject scan;
        // Reads results in order until a resolve with state complete; unlike scan, progress is not
        // checked here.
        for (int n = before + 1; !(scan = await(n).getJSONObject("resolve")).getString("state").equals("complete"); n++) {
        }
        assertEquals("ABS:C0035-00=CONFIRMED ENGINE:P0171=CONFIRMED", codes(scan));
        // This profile reports the MIL off.
        assertEquals(false, scan.getBoolean("mil"));
    }

    @After
    public void stopSensor() {
        if (sensor != null) {
            sensor.close();
        }
    }

    @Test
    public void celScanReportsTheEngineCodesAndTheMilReport() throws Exception {
        connect("cars/gm.properties");
        JSONObject scan = scan("1G1ZD5ST8KF123456", "CEL");
        assertEquals("ENGINE:P0300=CONFIRMED ENGINE:P0420=CONFIRMED/PENDING", codes(scan));
        // The JSON text escapes the slash, hence the backslash in the searched description.
        assertTrue(scan.getJSONArray("errors").toString().contains("Random\\/Multiple Cylinder Misfire Detected"));
        assertTrue(scan.getBoolean("mil"));
        assertEquals(150, scan.getJSONObject("status").getInt("distance_mil_on"));
    }

    /** Clears a module through the plugin's gateway; returns "complete <id>" or "error <id>". */
    private String clear(String module, String vin) throws Exception {
        Map<String, Object> plugins = ReflectionHelpers.getField(host.bridge, "plugins");
        // Two reflective reads: the plugin's gateway field, then that object's own gateway field,
        // which holds the SDK's LVMGateway.
        LVMGateway gateway = ReflectionHelpers.getField(ReflectionHelpers.getField(plugins.get("Bluedriver"), "gateway"), "gateway");
        AtomicReference<String> heard = new AtomicReference<>();
        // The module is built from the given name alone, passed as both of the first two
        // arguments, with the rest null.
        gateway.performModuleClear(new LVMModule(module, module, null, null, null), vin, new LVMClearProgressListener() {
            @Override
            public void onClearComplete(LVMResult result) {
                heard.set("complete " + result.getResultId());
            }

            @Override
            public void onError(LVMResult error) {
                heard.set("error " + error.getResultId());
            }

            @Override
            public void onProgressUpdate(float progress) {
            }
        });
        // Steps the host for up to 30 s until a listener method fires; progress updates are
        // ignored, and null comes back if neither fires.
        for (long end = System.currentTimeMillis() + 30_000; heard.get() == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.step();
        }
        return heard.get();
    }

    @Test
    public void aModuleIsClearedWhereTheLastScanReadItAndNoOtherIs() throws Exception {
        connect("cars/ford.properties");
        String vin = "1FADP3F20KL123456";
        // Before any scan the clear fails with result 4005; after a scan that read the module, the
        // same clear gives 4004.
        assertEquals("error 4005", clear("BCM", vin));
        scan(vin, "ALL");
        // TCM still cannot be cleared after the scan.
        assertEquals("error 4005", clear("TCM", vin));
        // the body module, on the medium-speed bus
        assertEquals("complete 4004", clear("BCM", vin));
        // After BCM is cleared its code is gone from the next scan, while the ABS and engine codes
        // stay.
        assertEquals("ABS:C0040-00=CONFIRMED ENGINE:P0128=CONFIRMED", codes(scan(vin, "ALL")));
        // Clearing OBD2 removes the engine code and leaves the ABS one.
        assertEquals("complete 4004", clear("OBD2", vin));
        assertEquals("ABS:C0040-00=CONFIRMED", codes(scan(vin, "ALL")));

        // GM CAN: the brakes, read with GMLAN $A9, cleared with GMLAN's $04 at their header
        sensor.close();
        connect("cars/gm.properties");
        vin = "1G1ZD5ST8KF123456";
        scan(vin, "ALL");
        assertEquals("complete 4004", clear("EBCM", vin));
        // Only the brake module's C0035 is gone from the next scan.
        assertEquals("ELECTRICAL:B1000=CURRENT/HISTORY ENGINE:P0300=CONFIRMED ENGINE:P0420=CONFIRMED/PENDING", codes(scan(vin, "ALL")));

        // VW: the brakes answer over TP2.0 only, the body module with UDS at its header
        sensor.close();
        connect("cars/vw.properties");
        vin = "WVWZZZ1K7KW123456";
        scan(vin, "ALL");
        assertEquals("complete 4004", clear("ABS", vin));
        assertEquals("complete 4004", clear("BCM", vin));
        // After both clears only the engine code remains.
        assertEquals("ENGINE:P0420=CONFIRMED", codes(scan(vin, "ALL")));
    }
}
