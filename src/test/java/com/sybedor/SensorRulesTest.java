/*
 * Checks, under Robolectric, rules of the sensor-side classes: the log file's leading marker and
 * its return after the file is deleted, the VIN taken from a multi-line adapter reply, cancelling
 * a reply still pending, the number a protocol character maps to, and that a disconnect during a
 * blocked Bluetooth connect stops any retry. The log and Bluetooth tests act on shared state,
 * LogDelegate.INSTANCE and a static field of the Bluetooth device shadow, so each sets that state
 * up itself before it checks anything.
 */
package com.sybedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest {

    @Test
    public void theLogStartsAtItsMarkerAndIsRecreatedWithItAfterDeletion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getFileStreamPath("lemur.bdlog");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Two stray bytes come before the marker, so the asserts show that what precedes the
            // marker is dropped while the old line after it is kept.
            out.write(new byte[] {'x', 'y', (byte) 0xBD, 0x00, 'o', 'l', 'd', '\n'});
        }
        LogDelegate.INSTANCE.attachContext(context);
        FileLogger.logDebug("first");
        byte[] log = LogDelegate.readLogBytes();
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x00}, Arrays.copyOf(log, 2));
        assertTrue(new String(log, StandardCharsets.UTF_8).contains("old\n"));
        assertTrue(new String(log, StandardCharsets.UTF_8).contains(" D first\n"));

        // Deleting the file forces the next write to make a new one, which must again open with
        // the same two marker bytes.
        assertTrue(file.delete());
        FileLogger.logError("second", null);
        log = LogDelegate.readLogBytes();
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x00}, Arrays.copyOf(log, 2));
        assertTrue(new String(log, StandardCharsets.UTF_8).endsWith(" E second\n"));
    }

    @Test
    public void aVinReplyKeepsOnlyVinCharactersOfEachDistinctLine() {
        // Lines end in \r and the reply ends at the '>' prompt; the second line is sent twice, yet
        // the expected 17-character VIN holds it only once.
        String reply = "01 31 47 31 5A 44 35 53 54 38\r02 4B 46 31 32 33 34 35 36\r02 4B 46 31 32 33 34 35 36\r>";
        assertEquals("1G1ZD5ST8KF123456", VinReader.decodeVinResponse(reply));
    }

    @Test
    public void aPendingAdapterReplyCanBeCancelled() {
        SingleResultFuture reply = new SingleResultFuture();
        assertTrue(reply.cancel(false));
        assertTrue(reply.isCancelled());
    }

    @Test
    public void theProtocolCharacterGivesDigitsByValueAndOthersByCharacterCode() {
        assertEquals(6, SensorVersionQuery.parseProtocol('6'));
        // ':' has character code 58 and comes right after '9', so it is not read as a digit; 'a'
        // likewise gives its code 97.
        assertEquals(58, SensorVersionQuery.parseProtocol(':'));
        assertEquals(97, SensorVersionQuery.parseProtocol('a'));
    }

    @Test
    public void aConnectAttemptEndedByADisconnectMakesNoFurtherAttempt() throws Exception {
        BluetoothLink link = new BluetoothLink();
        BluetoothConnectionManager manager = new BluetoothConnectionManager(link.handler);
        link.manager = manager;
        BluetoothSocket pending = Shadow.newInstanceOf(BluetoothSocket.class);
        // blockConnect on the shadow keeps connect on this socket from returning, so the attempt
        // started below stays pending.
        shadowOf(pending).blockConnect();
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", pending);
        link.connect("00:04:3E:4B:21:07");
        // The 300 ms pause lets the attempt begun by connect reach the blocked socket before the
        // disconnect is requested.
        Thread.sleep(300);
        manager.disconnectRequested = true;
        manager.disconnectAndReset();
        // the sensor is in reach again after the disconnect
        BluetoothSocket next = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", next);
        // The new socket is not blocked and would connect, so an unconnected socket after 2.5 s
        // shows no further attempt was made.
        Thread.sleep(2500);
        assertFalse(next.isConnected());
        assertEquals(1, manager.connectionState);
    }
}
