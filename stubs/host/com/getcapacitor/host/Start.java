// The start: runs the app under Robolectric through the Capacitor stand-in (Host) and reads, one a
// line on standard input, plugin calls (`Bluedriver.getVin {}`) and actions on the screen
// (`tap <id name>`, `back`, `screen`, `allow`, `deny`, `pick <file>...` to answer the system's
// picker), and calls of the SDKs that no plugin makes (`Syledex.*` to SyledexCalls, `Gateway.*` to
// GatewayCalls). The settings file named by -Dstart.args (default start.properties, if present) gives
// the stand-ins' inputs as system properties.
package com.getcapacitor.host;

import com.ralderix.bluedriver.GatewayCalls;
import com.ralderix.hercules3.MainActivity;
import com.syledex.SyledexCalls;

import org.junit.Test;
import sensor.ObdSensor;
import servers.VendorServers;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String EOF = "\u0004";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File settings = new File(System.getProperty("start.args", "start.properties"));
        if (settings.isFile()) {
            Properties properties = new Properties();
            try (FileReader reader = new FileReader(settings)) {
                properties.load(reader);
            }
            System.getProperties().putAll(properties);
        }
        VendorServers.start();
        Host host = new Host(MainActivity.class, System.out);
        String sensorProfile = System.getProperty("sensor.profile");
        if (sensorProfile != null) {
            ObdSensor.start(sensorProfile);
        }
        System.out.println("plugins " + String.join(" ", host.bridge.getPluginNames()));

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        boolean ended = false;
        while (!ended || host.busy() && System.currentTimeMillis() - host.lastOutput() < 60_000
                || System.currentTimeMillis() - host.lastOutput() < 2_000) {
            // A plugin call waits until the calls before it have settled (up to a minute), so a
            // script can follow a connect with calls that need the connection.
            String next = lines.peek();
            boolean call = next != null && next.trim().matches("\\w+\\.\\w+( .*)?");
            String line = call && host.busy() && System.currentTimeMillis() - host.lastOutput() < 60_000
                    ? null : lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                Thread.sleep(10);
            }
            if (EOF.equals(line)) {
                ended = true;
            } else if (line != null && !line.isBlank()) {
                act(host, line.trim());
            }
            host.step();
        }
    }

    private static void act(Host host, String line) {
        String[] words = line.split("\\s+", 2);
        try {
            switch (words[0]) {
                case "screen":
                    System.out.print(host.screen());
                    break;
                case "back":
                    host.back();
                    break;
                case "tap":
                    if (!host.tap(words[1])) {
                        System.out.println("no view " + words[1] + " shown");
                    }
                    break;
                case "pick":
                    host.pick(words.length > 1 ? words[1].split("\\s+") : new String[0]);
                    break;
                case "allow":
                case "deny":
                    host.answerPermissions(words[0].equals("allow"));
                    break;
                default:
                    String[] target = words[0].split("\\.", 2);
                    if (target[0].equals("Syledex")) {
                        SyledexCalls.call(host, target[1], words.length > 1 ? words[1] : "{}");
                        break;
                    }
                    if (target[0].equals("Gateway")) {
                        GatewayCalls.call(host, target[1], words.length > 1 ? words[1] : "{}");
                        break;
                    }
                    host.call(target[0], target[1], words.length > 1 ? words[1] : "{}");
            }
        } catch (Exception e) {
            System.out.println("error " + e);
        }
    }
}
