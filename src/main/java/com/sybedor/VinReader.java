/*
 * Reads and validates the vehicle identification number through an ObdAdapter. readVin picks a
 * request path from the adapter's protocol code, toggling headers and, for middle codes, first
 * checking the 0900 support reply. readVinFromMode9 sends 0902 and verifies the check digit.
 * decodeVinResponse turns the raw hex lines into characters. Invalid or missing VINs surface as
 * DataException, and a successful readVin returns exactly 17 characters.
 */
package com.sybedor;

import java.util.ArrayList;

/**
 * Reads the VIN from an OBD device using Mode 09 requests
 */
public final class VinReader {
    /**
     * Declared as DeviceConnection but always an ObdAdapter, since the constructor accepts only
     * that type; each use casts back to reach protocolCode and sendCommand.
     */
    public final DeviceConnection connection;

    public VinReader(ObdAdapter connection) {
        this.connection = connection;
    }

    /**
     * Obtain VIN in mode 09
     *
     * @return VIN as string
     * @throws DataException if no valid VIN could be obtained
     */
    public final String readVin() {
        FileLogger.logDebug("Attempting to obtain VIN");

        String vinResponse = "";
        int protocolCode = ((ObdAdapter) connection).protocolCode;
        // Codes 6 and above read directly with headers off. Lower codes turn headers on first,
        // then either read directly (below 3) or query support first (3 to 5).
        if (protocolCode >= 6) {
            String headers = ((ObdAdapter) connection).sendCommand(AdapterCommands.getHeadersOffCommand()).response;
            vinResponse = readVinFromMode9();
        } else {
            String headers = ((ObdAdapter) connection).sendCommand(AdapterCommands.getHeadersOnCommand()).response;
            int currentProtocolCode = ((ObdAdapter) connection).protocolCode;
            if (currentProtocolCode < 3) {
                vinResponse = readVinFromMode9();
                String headersOff = ((ObdAdapter) connection).sendCommand(AdapterCommands.getHeadersOffCommand()).response;
            } else {
                String supportResponse = ((ObdAdapter) connection).sendCommand("0900").response;
                if (supportResponse != null && !supportResponse.isEmpty() && !supportResponse.contains("NO DATA")) {
                    String[] lines = supportResponse.replace("\r>", "").split("\r");
                    String value = "";
                    int lineIndex = 0;
                    int supportBits = 0;
                    while (lineIndex < lines.length) {
                        try {
                            value = lines[lineIndex].trim().split(" ").length != 1
                                    ? lines[lineIndex].trim().split(" ")[1] : lines[lineIndex].trim();
                            lineIndex++;
                            supportBits = Integer.parseInt(value, 16);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            FileLogger.logError("Only one element in line", null);
                            throw new DataException("Invalid response to VIN request");
                        } catch (NumberFormatException e) {
                            FileLogger.logError(String.format("Response is invalid: %s", e), null);
                            throw new DataException("Invalid response to VIN request");
                        }
                    }

                    // Bit 6 gates the read: 0x40 is 64, and 64 >> 6 & 1 is 1, so the VIN is
                    // requested. A value of 0x20 gives 0, leaving the VIN empty, which ends in
                    // DataException below.
                    if (((supportBits >> 6) & 1) != 1) {
                        FileLogger.logDebug("Unable to obtain NON-CAN VIN");
                        vinResponse = "";
                    } else {
                        vinResponse = readVinFromMode9();
                        String headersOff = ((ObdAdapter) connection).sendCommand(AdapterCommands.getHeadersOffCommand()).response;
                    }
                } else {
                    throw new DataException("Invalid response to VIN request");
                }
            }
        }

        String vin = "";
        // Any reply containing NO or DATA, such as NO DATA, is rejected before decoding.
        if (!vinResponse.isEmpty() && !vinResponse.contains("NO") && !vinResponse.contains("DATA")) {
            vin = decodeVinResponse(vinResponse);
            // Decoding keeps only digit and capital-letter bytes, so a usable reply must yield
            // exactly 17 of them.
            if (vin.length() != 17) {
                FileLogger.logDebug(String.format("Invalid VIN: Decoded vin too short!! (%s)", vin));
                vin = "";
            }
        } else {
            FileLogger.logDebug("Invalid VIN response or empty");
        }

        if (vin.isEmpty()) {
            throw new DataException("Invalid response to VIN request");
        }
        return vin;
    }

    public final String readVinFromMode9() {
        String vinCode = "";
        // Only an empty reply is retried. A non-empty one returns or throws on the same attempt.
        // Three empty replies return an empty string, which readVin turns into DataException.
        for (int attempt = 0; attempt < 3; attempt++) {
            vinCode = ((ObdAdapter) connection).sendCommand("0902").response;
            if (!vinCode.isEmpty()) {
                if (vinCode.contains("NO") || vinCode.contains("DATA")) {
                    throw new DataException("VIN request returned NO DATA");
                }

                String vin = decodeVinResponse(vinCode);

                if (vin == null || vin.length() != 17)
                    throw new DataException("The obtained VIN did not pass checksum, VIN too short");

                int checksumExpected;
                int checksumActual;
                try {
                    vin = vin.toUpperCase();
                    // The check digit at index 8 is taken before letters are replaced, so an X
                    // there survives and counts as 10.
                    String checkDigit = vin.substring(8, 9);

                    // Transliterate letters to their VIN check digit values
                    vin = vin.replace("A", "1").replace("B", "2").replace("C", "3").replace("D", "4").replace
                            ("E", "5").replace("F", "6").replace("G", "7").replace("H", "8").replace("J", "1")
                            .replace("K", "2").replace("L", "3").replace("M", "4").replace("N", "5").replace("P",
                                    "7").replace("R", "9").replace("S", "2").replace("T", "3").replace("U", "4").replace
                            ("V", "5").replace("W", "6").replace("X", "7").replace("Y", "8").replace("Z", "9");
                    // Index 8 has weight 0, so the check digit does not affect the sum. Example:
                    // 1M8GDM9AXKP042788 maps to digits whose weighted sum is 351, and 351 % 11 is
                    // 10, which matches the check digit X.
                    int[] weights = new int[]{8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
                    int position = 0;
                    int sum = 0;
                    while (position < vin.length()) {
                        // Letters with no mapping (I, O, Q) stay letters and make parseInt throw,
                        // which is reported as a checksum failure.
                        sum += weights[position] * Integer.parseInt(vin.substring(position, position + 1));
                        position++;
                    }

                    checksumExpected = Integer.parseInt(checkDigit.equals("X") ? "10" : checkDigit);
                    checksumActual = sum % 11;
                } catch (NumberFormatException e) {
                    FileLogger.logError("Error parsing VIN checksum", null);
                    throw new DataException("The obtained VIN did not pass checksum");
                }
                if (checksumActual != checksumExpected) {
                    throw new DataException("The obtained VIN did not pass checksum");
                }
                // Returns the raw reply rather than the decoded VIN; readVin decodes it again.
                return vinCode;
            }
        }

        return vinCode;
    }

    /**
     * Decode VIN response to string
     *
     * @param response The raw VIN response, lines of hex bytes separated by carriage returns
     * @return The decoded VIN characters
     */
    public static String decodeVinResponse(String response) {
        ArrayList uniqueResponses = new ArrayList();
        String localResponse = response;
        localResponse = localResponse.replace("\r>", "");
        String[] entries = localResponse.split("\r");
        ArrayList arrayList = uniqueResponses;
        for (String entry : entries) {
            String cleaned = entry.replace(">", " ")
                    .replace("\r", " ")
                    .replace("\n", "")
                    .replace("  ", " ").trim();

            // Identical lines are kept once, so a frame that repeats in the reply does not add its
            // characters twice.
            if (!arrayList.contains(cleaned)) {
                arrayList.add(cleaned);
            }
        }

        StringBuilder vinBuilder = new StringBuilder();
        for (Object responseLine : arrayList) {
            String line = (String) responseLine;
            if (ObdUtils.containsNoData(line)) {
                continue;
            }

            String[] tokens = line.split(" ");
            try {
                for (String byteStr : tokens) {
                    int hex = Integer.parseInt(byteStr, 16);
                    // Keep only digits and upper case letters
                    if ((48 <= hex && hex <= 57) || (65 <= hex && hex <= 90)) {
                        vinBuilder.append((char) hex);
                    }
                }
            } catch (NumberFormatException exception) {
                // A single non-hex token, including an empty one, aborts the whole decode with
                // DataException.
                FileLogger.logError("Could not parse to hex value: ".concat(localResponse), null);
                throw new DataException("Could not decode VIN response");
            }
        }
        return vinBuilder.toString();
    }
}
