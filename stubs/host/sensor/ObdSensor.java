// Stand-in for the OBD-II sensor (a Bluetooth device) and the car behind it. It pairs a device
// through Robolectric's Bluetooth shadows (name and address from the profile) and answers on the
// RFCOMM socket's streams in the adapter protocol the SDK speaks: commands end with CR, AT and LM
// prefixes are the same, replies end with "\r>" and are XOR-0x26 masked except CR and '>'.
// Every reply is computed from a vehicle profile (a properties file; see example-car.properties).
// Commands are answered in answer(); add cases there.
package sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public final class ObdSensor implements AutoCloseable {

    private static final String RECOVERY_PROBE = "\u0014Recovery Mode?";
    /** Monitor PIDs with two data bytes, by profile key. */
    private static final String[][] MONITORS = {
            {"1F", "runtime"}, {"21", "distance.milOn"}, {"31", "distance.cleared"},
            {"4D", "time.milOn"}, {"4E", "time.cleared"}};

    public final Properties profile;
    public final BluetoothDevice device;
    private final VehicleBus bus = new VehicleBus(this);
    private volatile boolean closed;

    /**
     * Pairs the sensor the profile file names, changed by key/value pairs (a null value removes the
     * key), and starts answering on its socket.
     */
    public static ObdSensor start(String profileFile, String... changes) throws IOException {
        Properties profile = new Properties();
        try (Reader in = new FileReader(profileFile)) {
            profile.load(in);
        }
        for (int i = 0; i < changes.length; i += 2) {
            if (changes[i + 1] == null) {
                profile.remove(changes[i]);
            } else {
                profile.setProperty(changes[i], changes[i + 1]);
            }
        }
        return new ObdSensor(profile);
    }

    public ObdSensor(Properties profile) {
        this.profile = profile;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(get("sensor.address", "00:04:3E:00:00:01"));
        shadowOf(device).setName(get("sensor.name", "BlueDriver"));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket first = offerSocket();
        Thread listener = new Thread(() -> listen(first), "obd-sensor");
        listener.setDaemon(true);
        listener.start();
    }

    private String get(String key, String fallback) {
        return profile.getProperty(key, fallback).trim();
    }

    @Override
    public void close() {
        closed = true;
    }

    /** The socket the next createRfcommSocketToServiceRecord returns. */
    private static BluetoothSocket offerSocket() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        return socket;
    }

    /**
     * Serves each connection on its own thread. As soon as a socket is connected, the next one is
     * offered, so that a connect right after a dropped link gets a socket of its own, as on a device.
     */
    private void listen(BluetoothSocket first) {
        BluetoothSocket socket = first;
        while (true) {
            while (!closed && !socket.isConnected()) {
                pause();
            }
            if (closed) {
                return;
            }
            BluetoothSocket connected = socket;
            Thread session = new Thread(() -> serve(connected), "obd-sensor-session");
            session.setDaemon(true);
            session.start();
            socket = offerSocket();
        }
    }

    /** Reads commands until the app closes the socket; ending this thread ends the app's reads. */
    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        InputStream fromApp = shadow.getOutputStreamSink();
        OutputStream toApp = shadow.getInputStreamFeeder();
        StringBuilder command = new StringBuilder();
        try {
            while (!closed && socket.isConnected()) {
                if ("recovery".equals(get("sensor.mode", "normal"))) {
                    SensorBootloader.serve(socket, fromApp, toApp, profile, RECOVERY_PROBE);
                    // flashed: the sensor restarts, and the link drops
                    socket.close();
                    return;
                }
                if (fromApp.available() == 0) {
                    pause();
                    continue;
                }
                char c = (char) (fromApp.read() & 0xFF);
                if (c == '\r') {
                    if (command.toString().equals(SensorBootloader.KNOCK_OUT)) {
                        profile.setProperty("sensor.mode", "recovery");
                        // the sensor restarts in its boot loader, and the link drops
                        socket.close();
                        return;
                    }
                    reply(toApp, answer(command.toString()));
                    command.setLength(0);
                } else {
                    command.append(c);
                    if (command.toString().equals(RECOVERY_PROBE)) {
                        reply(toApp, "recovery".equals(get("sensor.mode", "normal")) ? "BOOT U" : "?");
                        command.setLength(0);
                    }
                }
            }
        } catch (IOException e) {
            // the app's side of the pipe is gone
        }
    }

    private static void reply(OutputStream toApp, String text) throws IOException {
        byte[] bytes = (text + "\r>").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length - 2; i++) {
            if (bytes[i] != '\r') {
                bytes[i] ^= 0x26;
            }
        }
        toApp.write(bytes);
        toApp.flush();
    }

    /** The reply text (without the "\r>" prompt) to one command. */
    String answer(String raw) {
        String cmd = raw.replace(" ", "").toUpperCase(Locale.US);
        String mode = get("sensor.mode", "normal");
        if (!"normal".equals(mode)) {
            return "?";
        }
        if (cmd.startsWith("LM")) {
            cmd = "AT" + cmd.substring(2);
        }
        String scan = bus.answer(cmd);
        if (scan != null) {
            return scan;
        }
        if (cmd.equals("ATI")) {
            return "BlueDriver v" + get("sensor.firmware", "4.13");
        }
        if (cmd.equals("ATDPN")) {
            return get("protocol", "6");
        }
        if (cmd.startsWith("AT")) {
            return "OK";
        }
        if (cmd.startsWith("01") && cmd.length() == 4) {
            return pid(Integer.parseInt(cmd.substring(2), 16));
        }
        if (cmd.equals("04")) {
            // mode 04: clear the engine's emission codes, confirmed and pending
            profile.setProperty("codes.ECM", "");
            profile.setProperty("pending.ECM", "");
            return "44";
        }
        if (cmd.equals("0900")) {
            return "01 40 00 00 00";
        }
        if (cmd.equals("0902") && profile.containsKey("vin")) {
            return hex(get("vin", "").getBytes(StandardCharsets.US_ASCII));
        }
        return "NO DATA";
    }

    /** Mode 01: the data bytes of one PID. */
    private String pid(int pid) {
        if (pid % 0x20 == 0) {
            return supported(pid);
        }
        if (pid == 0x01) {
            int stored = codes().size();
            int a = ("on".equalsIgnoreCase(get("mil", "off")) ? 0x80 : 0) | Math.min(stored, 0x7F);
            return String.format("%02X ", a) + get("readiness", "00 00 00");
        }
        if (pid == 0xA6 && profile.containsKey("odometer")) {
            long tenths = Math.round(Double.parseDouble(get("odometer", "0")) * 10);
            return hex(new byte[] {(byte) (tenths >> 24), (byte) (tenths >> 16), (byte) (tenths >> 8), (byte) tenths});
        }
        for (String[] monitor : MONITORS) {
            if (Integer.parseInt(monitor[0], 16) == pid && profile.containsKey(monitor[1])) {
                int value = Integer.parseInt(get(monitor[1], "0"));
                return hex(new byte[] {(byte) (value >> 8), (byte) value});
            }
        }
        return "NO DATA";
    }

    /** The PIDs the profile answers, as the bitmap of the range after base. */
    private String supported(int base) {
        Set<Integer> pids = new TreeSet<>();
        pids.add(0x01);
        for (String[] monitor : MONITORS) {
            if (profile.containsKey(monitor[1])) {
                pids.add(Integer.parseInt(monitor[0], 16));
            }
        }
        if (profile.containsKey("odometer")) {
            pids.add(0xA6);
        }
        byte[] bitmap = new byte[4];
        boolean any = false;
        for (int pid : pids) {
            // a PID of a later range sets the last bit, "next range supported"
            int index = Math.min(pid - base, 0x20) - 1;
            if (index >= 0) {
                bitmap[index / 8] |= (byte) (0x80 >> (index % 8));
                any = true;
            }
        }
        return any ? hex(bitmap) : "NO DATA";
    }

    /** Every stored code the profile lists, over all modules. */
    Set<String> codes() {
        Set<String> codes = new TreeSet<>();
        for (String key : profile.stringPropertyNames()) {
            if (key.startsWith("codes.")) {
                for (String code : get(key, "").split("\\s+")) {
                    if (!code.isEmpty()) {
                        codes.add(code);
                    }
                }
            }
        }
        return codes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
