package com.sybedor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the sensor, during the connect handshake, for its firmware version (I) and for the vehicle
 * protocol it detected (DPN: one character, '1'-'9' for the OBD-II protocols, other characters
 * (':', ';', 'a') for the maker protocols, counted by their character code).
 */
public final class SensorVersionQuery {
    private static final Pattern VERSION = Pattern.compile("(\\d+\\.\\d+)");

    public final ObdAdapter link;
    public float firmwareVersion = -1f;
    public int vehicleProtocol = -1;

    public SensorVersionQuery(ObdAdapter link) {
        this.link = link;
    }

    /** @return 1 when the sensor answered with a version */
    public int queryVersion() {
        LvmMessage reply = link.sendCommand(AdapterCommands.useAtPrefix ? "ATI" : "LMI");
        if (reply.status != 1) {
            return 0;
        }
        Matcher m = VERSION.matcher(reply.response);
        if (!m.find()) {
            FileLogger.logDebug("No version in " + reply.response.trim());
            return 0;
        }
        firmwareVersion = Float.parseFloat(m.group(1));
        return 1;
    }

    /** @return 1 when the sensor answered with a protocol */
    public int queryProtocol() {
        LvmMessage reply = link.sendCommand(AdapterCommands.useAtPrefix ? "ATDPN" : "LMDPN");
        String text = reply.response.replace(">", "").trim();
        if (reply.status != 1 || text.isEmpty() || ObdUtils.containsNoData(text)) {
            return 0;
        }
        vehicleProtocol = parseProtocol(text.charAt(text.length() - 1));
        return 1;
    }

    static int parseProtocol(char c) {
        return c >= '0' && c <= '9' ? c - '0' : c;
    }
}
