/*
 * Sends text commands over a BleConnection and records what successful ones change. Each command
 * gets up to three tries. SP and SM commands set protocolState.value, and addressing commands (SH,
 * CF, SP, SM, D) plus trouble-code requests are logged into addressing and codeRoute by noteRoute.
 * The AT or LM prefix of the SP checks follows AdapterCommands.useAtPrefix. service and
 * lengthFirst pick the service byte out of a hex request, and getProtocol maps protocolCode to an
 * ObdProtocolType.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ObdAdapter implements DeviceConnection {

	/**
	 * When false, sendCommand makes a single attempt instead of three.
	 */
	public boolean retryAllowed = true;
    public float sensorVersion;
    /**
     * Read by getProtocol, and by SensorConnection.isFirmwareUpdateRecommended, where 6 to 9 count
     * as supported.
     */
    public int protocolCode;
    public String lastResponse;
    /** The module addressing in force (header SH, CAN filter CF, protocol SP, pin SM): the last command of each kind. */
    public final Map<String, String> addressing = new LinkedHashMap<>();
    /** How the last trouble-code read (UDS 19, KWP 18, 17 or 13, GMLAN A9) reached its module: the addressing, then the request. */
    public List<String> codeRoute;

	public final ProtocolState protocolState;
	public final BleConnection bluetooth;

	public ObdAdapter(final BleConnection connection){
		protocolState = new ProtocolState();
		bluetooth = connection;
	}

    /**
     * True only for status 1 with the reply exactly "OK\r>"; any other text, even with extra
     * whitespace, gives false.
     */
    public boolean isOkResponse(String cmd) {
        LvmMessage obdMessage = sendCommand(cmd);

        if (obdMessage.status == 1 && obdMessage.response.equals("OK\r>")) {
            return true;
        }

        return false;
    }

    /**
     * The send is repeated only while the status is not 1. The first status-1 reply is returned at
     * once; after the last failed try, that failing message is returned. Each success first goes
     * to noteRoute with spaces removed, e.g. "AT SP 6" as "ATSP6".
     */
    public LvmMessage sendCommand(String cmd) {
        LvmMessage obdMessage = null;
        int attempt = 0;
        while (attempt < (retryAllowed ? 3 : 1)) {
            obdMessage = bluetooth.sendCommand(cmd);
            ProtocolState state = protocolState;
            if (obdMessage.status == 1) {
                String cmdCopy = cmd.replace(" ", "");
                noteRoute(cmdCopy);
                // Every branch of this block returns the reply. An SP command that matches no case
                // leaves state.value unchanged.
                if (cmdCopy.startsWith(AdapterCommands.useAtPrefix ? "ATSP" : "LMSP")) {
                    if (cmdCopy.equals(AdapterCommands.useAtPrefix ? "ATSP1" : "LMSP1")) {
                        state.value = 2;
                    } else if (cmdCopy.equals(AdapterCommands.useAtPrefix ? "ATSP2" : "LMSP2")) {
                        state.value = 2;
                    } else if (cmdCopy.equals(AdapterCommands.useAtPrefix ? "ATSP3" : "LMSP3") || cmdCopy.equals(AdapterCommands.useAtPrefix ? "ATSP4" : "LMSP4") || cmdCopy.equals(AdapterCommands.useAtPrefix ? "ATSP5" : "LMSP5")) {
                        state.value = 7;
                        return obdMessage;
                    } else if (cmdCopy.equals(AdapterCommands.useAtPrefix ? "ATSP8" : "LMSP8") || cmdCopy.equals(AdapterCommands.getProtocolCommand()) || cmdCopy.equals(AdapterCommands.useAtPrefix ? "ATSP9" : "LMSP9") || cmdCopy.equals(AdapterCommands.useAtPrefix ? "ATSP7" : "LMSP7")) {
                        state.value = 6;
                    } else if (cmdCopy.equals("LMSP<")) {
                        state.value = 1;
                    } else if (cmdCopy.equals("LMSP:")) {
                        state.value = 1;
                    } else if (cmdCopy.equals("LMSP;")) {
                        state.value = 14;
                    }
                    return obdMessage;
                } else if (cmdCopy.startsWith("LMSM")) {
                    // Needs exactly six characters, e.g. "LMSM3A". The fifth character (3) becomes
                    // state.value. The sixth (A) is parsed only to check that it is hex; a non-hex
                    // character throws NumberFormatException. Other lengths are only logged.
                    if (cmdCopy.length() == 6) {
						Integer.parseInt(cmdCopy.substring(5, 6), 16);
                        state.value = Integer.parseInt(cmdCopy.substring(4, 5), 16);
                    } else {
                        FileLogger.log("Invalid LMSM command, should be 4 characters long: " + cmdCopy, null);
                    }
                    return obdMessage;
                } else {
					return obdMessage;
				}
            }
            attempt++;
        }
        return obdMessage;
    }

    private void noteRoute(String cmd) {
        // The kind is the two characters after the prefix, e.g. "SH" in "ATSH" followed by a
        // value; commands of four characters or fewer get an empty kind. "ATD" therefore reaches
        // the D branch, which keeps only SP. Both AT and LM forms are recorded, whatever
        // useAtPrefix says.
        String kind = cmd.length() > 4 ? cmd.substring(2, 4) : "";
        if (cmd.startsWith("AT") || cmd.startsWith("LM")) {
            if (kind.equals("SH") || kind.equals("CF") || kind.equals("SP") || kind.equals("SM")) {
                addressing.put(kind, cmd);
            } else if (cmd.substring(2).equals("D")) {
                // the defaults: no header, filter or pin; the protocol stays
                addressing.keySet().retainAll(List.of("SP"));
            }
        } else if ("19 18 17 13 A9".contains(service(cmd))) {
            // Only an uppercase service byte of 19, 18, 17, 13 or A9 gets here; the "--" from
            // service never matches. The snapshot follows LinkedHashMap order, where a re-sent
            // kind keeps its first position, and the request itself goes last.
            codeRoute = new ArrayList<>(addressing.values());
            codeRoute.add(cmd);
        }
    }

    /** The service byte of a request, after its length byte where it starts with one (K-line: 04 18 00 FF 00). */
    public static String service(String request) {
        // Spaces count as non-hex here, so only compacted requests get a real service byte.
        if (request.length() < 4 || !request.matches("[0-9A-Fa-f]+")) {
            return "--";
        }
        // "041800FF00" has 10 characters, 10/2 - 1 = 4 equals the first byte, so start is 2 and
        // the result is "18". For "190209", 6/2 - 1 = 2 is not 0x19, so the result is "19".
        int start = lengthFirst(request) ? 2 : 0;
        return request.substring(start, start + 2);
    }

    public static boolean lengthFirst(String request) {
        return Integer.parseInt(request.substring(0, 2), 16) == request.length() / 2 - 1;
    }

    // Gets the protocol of the currently attached vehicle.
    public ObdProtocolType getProtocol() {
        // Any other code, including the field's initial 0, gives UNKNOWN.
        switch (protocolCode) {
            case 1:
                return ObdProtocolType.PWM;
            case 2:
                return ObdProtocolType.VPW;
            case 4:
            case 5:
                return ObdProtocolType.KLINE;
            case 6:
            case 7:
            case 8:
            case 9:
                return ObdProtocolType.CAN;
            case 58:
                return ObdProtocolType.GM_LAN;
            case 3:
            case 59:
                return ObdProtocolType.ISO;
            case 97:
                return ObdProtocolType.MBISO;
            default:
                return ObdProtocolType.UNKNOWN;
        }
    }

    // Commands are sent up to three times while retries are allowed.
    public void setRetryAllowed(boolean retry) {
        FileLogger.logDebug("Setting retry allowed: " + (retry ? "true" : "false"));
        retryAllowed = retry;
    }

}
