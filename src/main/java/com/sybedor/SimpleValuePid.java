/*
 * Reads one mode-01 PID. request sends "01" plus the PID as two hex digits through
 * ObdAdapter.sendCommand, and parseResponse turns the reply lines into byteCount ints. The first
 * two bytes then form the stored value. storedResult and values hold the last outcome, and
 * getStoredResult covers the case of no request yet.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public abstract class SimpleValuePid {

    public final DeviceConnection vehicle;
    public final int pid;
    public final int byteCount;
    public final MaintenanceUnit units;
    public PidResult storedResult;
    public int[] values;

    public SimpleValuePid(DeviceConnection connection, int byteCount, int pid, MaintenanceUnit units) {
        this.byteCount = byteCount;
        this.vehicle = connection;
        this.pid = pid;
        this.units = units;
    }

    /**
     * Every line must hold exactly byteCount hex bytes. When pid is 1, the lines are ORed together
     * byte by byte. Otherwise the line whose first two bytes form the smallest value wins, e.g.
     * "00 10" (16) over "01 00" (256).
     */
    public final int[] parseResponse(String response, int pid) {
        int[] iArr;

        // '>' is removed anywhere in the reply before it is split into CR-separated lines. Each
        // line, even a blank one, must then pass the byte-count check.
        response = response.replace(">", "").trim();
        if (ObdUtils.isNoDataResponse(response)) {
            throw new ScanDataException("Invalid response format: " + response);
        }

        ArrayList<int[]> bytesList = new ArrayList<>();
        String[] lines = response.split("\r");
        int[] responseBytes = new int[byteCount];

        for (String line : lines) {
            String[] hex = line.trim().split(" ");
            int[] outputBytes = new int[byteCount];
            if (hex.length != byteCount) {
                throw new ScanDataException("Invalid number of bytes returned");
            }
            for (int i = 0; i < byteCount; i++) {
                // A token that isn't hex throws NumberFormatException, which request does not
                // catch.
                int parseInt = Integer.parseInt(hex[i], 16);
                if (pid == 1) {
                    // E.g. lines "BE 1F" and "80 10" merge into BE 1F.
                    responseBytes[i] = responseBytes[i] | parseInt; // bitwise OR
                } else {
                    outputBytes[i] = parseInt;
                }
            }

            if (pid == 1) {
                continue;
            }

            bytesList.add(outputBytes);
        }

        if (pid != 1) {
            ArrayList<Integer> values = new ArrayList<>();
            for (int[] b : bytesList) {
                values.add((b[0] * 256) + b[1]);
            }
            // indexOf finds the first line holding the minimum, so on a tie the earlier line wins.
            iArr = bytesList.get(values.indexOf(Collections.min(values)));
        } else {
            iArr = responseBytes;
        }

        return iArr;
    }

    public PidResult request() {
        // pid 12 gives "010C".
        String cmd = String.format("01%02X", this.pid);
        LvmMessage msg = ((ObdAdapter) vehicle).sendCommand(cmd);
        try {
            int[] bytes = this.parseResponse(msg.response, this.pid);
            if (bytes.length == this.byteCount) {
                this.values = bytes;
                // The value is big-endian: bytes 1A F8 give 26 * 256 + 248 = 6904.
                this.storedResult = new PidResult(this.pid, (bytes[0] * 256) + bytes[1], this.units, true, true);
                return this.storedResult;
            }
        } catch (ScanDataException error) {
            ((LogDelegate) ReporterHolder.instance).logMessage(error.getMessage());
        }

        // Reached after a ScanDataException or a length mismatch: the value is 0 and the first
        // flag is false.
        this.storedResult = new PidResult(this.pid, 0, this.units, false, true);
        return this.storedResult;
    }

    @Override
    public final String toString() {
        return "SimpleValuePid{vehicle=" + vehicle + ", pid=" + pid + ", units=" + units.label + ", storedResult=" + storedResult + ", values=" + Arrays.toString(values) + '}';
    }

    public final PidResult getStoredResult() {
        // Before any request, a new result with both flags false is returned each time and is not
        // stored.
        return storedResult == null
                ? new PidResult(pid, 0, units, false, false)
                : storedResult;
    }
}
