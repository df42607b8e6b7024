/*
 * Starts MainActivity in a Host, reads capacitor.plugins.json from the assets, loads each listed
 * classpath and takes the name from its @CapacitorPlugin annotation, then requires the bridge's
 * registered plugin names to match that list.
 */
package com.ralderix.hercules3;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.host.Host;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndRegistersEveryPluginTheAssetLists() throws Exception {
        Host host = new Host(MainActivity.class, System.out);
        List<String> expected = new ArrayList<>();
        try (InputStream in = host.bridge.getAssets().open("capacitor.plugins.json")) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                // A listed class that cannot be loaded fails the test with ClassNotFoundException.
                Class<?> plugin = Class.forName(list.getJSONObject(i).getString("classpath"));
                expected.add(plugin.getAnnotation(CapacitorPlugin.class).name());
            }
        }
        List<String> registered = new ArrayList<>();
        host.bridge.getPluginNames().forEach(registered::add);
        // List equality also checks order and duplicates, not only the set of names.
        assertEquals(expected, registered);
    }
}
