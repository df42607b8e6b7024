/*
 * Converts a supported-PID reply into 32 flags. The prompt character is removed, each
 * carriage-return line must split into exactly four space-separated hex bytes, and the bytes of
 * all lines are OR-ed position by position. Format failures raise ScanDataException.
 */
package com.sybedor;

public abstract class PidSupportParser {
    public static Boolean[] parseSupportedPids(String sdp) {
        String trim = sdp.replace(">", "").trim();
        if (trim.matches("^([A-F0-9]{2}\\W)*$")) {
            throw new ScanDataException("Invalid response format");
        } else {
            int[] result = new int[]{0, 0, 0, 0};
            String[] lines = trim.split("\r");

            for (String line : lines) {
                line = line.trim();
                String[] bytes = line.split(" ");
                if (bytes.length != 4) {
                    throw new ScanDataException("Invalid number of bytes returned");
                }

                for(int i = 0; i < 4; ++i) {
                    result[i] |= Integer.parseInt(bytes[i], 16);
                }
            }

            Boolean[] supported = new Boolean[32];

            for(int i = 0; i < 4; ++i) {
                for(int j = 0; j < 8; ++j) {
                    // The most significant bit of each byte comes first: byte 0 of 80 hex sets
                    // index 0, and byte 1 of 01 hex sets index 15.
                    supported[i * 8 + 8 - 1 - j] = (result[i] >> j & 1) == 1;
                }
            }

            return supported;
        }
    }
}
