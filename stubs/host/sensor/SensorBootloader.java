// Stand-in for the OBD sensor's boot loader, a part of the sensor stand-in (ObdSensor). The knock-out
// command "jk [" puts the sensor in it (profile sensor.mode=recovery) and drops the link. On the next
// connection it answers the recovery probe with "BOOT U", the version query (ATI/LMI) with "BOOT" and
// no prompt, other commands with "?", and takes a firmware image in 15-byte records, answering each
// with "U". Once the image ends with its footer "ContosoDevices <version>" (padded with spaces), it
// flashes: the profile's sensor.firmware becomes that version, the sensor restarts in normal mode and
// drops the link.
package sensor;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SensorBootloader {

    static final String KNOCK_OUT = "jk [";
    private static final int RECORD = 15;
    private static final Pattern FOOTER = Pattern.compile("ContosoDevices (\\d+\\.\\d+) *$");

    private SensorBootloader() {
    }

    /** Serves one connection in the boot loader; returns once an image is flashed or the link is gone. */
    static void serve(BluetoothSocket socket, InputStream fromApp, OutputStream toApp, Properties profile, String recoveryProbe)
            throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        while (socket.isConnected()) {
            // the app writes a command or a record at once and waits for the answer
            int available = fromApp.available();
            if (available == 0) {
                ObdSensor.pause();
                continue;
            }
            byte[] chunk = fromApp.readNBytes(available);
            String text = new String(chunk, StandardCharsets.ISO_8859_1);
            if (text.equals(recoveryProbe)) {
                send(toApp, "BOOT U\r>");
            } else if (chunk.length == RECORD) {
                image.write(chunk);
                send(toApp, "U");
                String taken = image.toString(StandardCharsets.ISO_8859_1);
                Matcher footer = FOOTER.matcher(taken.substring(Math.max(0, taken.length() - 2 * RECORD)));
                if (footer.find()) {
                    profile.setProperty("sensor.firmware", footer.group(1));
                    profile.setProperty("sensor.mode", "normal");
                    return;
                }
            } else if (text.endsWith("\r")) {
                String command = text.trim().replace(" ", "").toUpperCase(Locale.US);
                send(toApp, command.equals("ATI") || command.equals("LMI") ? "BOOT" : "?\r>");
            }
        }
    }

    /** Writes the text masked as the sensor's replies are (XOR 0x26, CR and '>' kept). */
    private static void send(OutputStream toApp, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != '\r' && bytes[i] != '>') {
                bytes[i] ^= 0x26;
            }
        }
        toApp.write(bytes);
        toApp.flush();
    }
}
