/*
 * Reads the odometer by sending 01 A6 up to five times until a reply arrives that is neither empty
 * nor NO DATA. The first line of that reply is then parsed as an 8-digit hex number. Vehicles with
 * a model year before 2019 are rejected before anything is sent.
 */
package com.sybedor;

public final class OdometerReader {
    public final DeviceConnection adapter;
    public final String vin;

    public OdometerReader(ObdAdapter obdAdapter, String vin) {
        this.adapter = obdAdapter;
        this.vin = vin;
    }

    public final double readOdometer() {
        if (VinDecoder.getModelYear(this.vin) < 2019) {
            throw new UnsupportedVehicleException();
        }
        String response = "";
        for (int i = 0; i < 5; i++) {
            response = ((ObdAdapter) this.adapter).sendCommand("01 A6").response;
            if (!ObdUtils.containsNoData(response) && !response.isEmpty()) {
                break;
            }
        }
        if (ObdUtils.containsNoData(response) || response.isEmpty()) {
            throw new ObdException("Odometer reading failed or is not supported on this vehicle");
        }
        // Only the text before the first CR> is kept, with spaces and CRs removed. For example, 00
        // 00 30 39 becomes 00003039, which parses to 12345 and is returned as 1234.5.
        String hex = response.trim().split("\r>")[0].replace("\r", "").replace(" ", "");
        if (hex.length() != 8) {
            throw new ObdException("Parsed response should be 8 characters");
        }
        try {
            long rawValue = Long.parseLong(hex, 16);
            // A reading of zero is rejected just like text that is not hex.
            if (rawValue == 0) {
                throw new ObdException("Response is not a legit hex string");
            }
            // The sensor reports the distance in tenths
            return rawValue * 0.1d;
        } catch (NumberFormatException e) {
            throw new ObdException("Response is not a legit hex string");
        }
    }
}
