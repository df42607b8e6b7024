// Stand-in for the car's diagnostic buses behind the OBD sensor (part of ObdSensor): answers the
// trouble-code requests of a scan from the vehicle profile. Emission codes: codes.ECM (confirmed,
// mode 03 / ATTC), pending.ECM (mode 07 / ATTCP), permanent.ECM (mode 0A / ATTCA), sent by the
// engine ECU (7E8). Other modules: codes.<ACR> with address.<ACR>, the request id of the module
// list asset, bus.<ACR>=MS for a module on the medium-speed CAN (ATSP=), pin.<ACR> for a K-line
// module that answers on that pin only (ATSM<pin><digit>). The module asked is
// the one whose id the header (ATSH) holds: the header itself on CAN, its middle byte in
// K-line/J1850 headers (80 id F1). Requests by service: UDS 19 (reply 59; J1850 class 2 after a
// 6C header: a 59 line a code), KWP 18 and Nissan 17
// (58/57: count, then code and status), KWP 13 (53: count, codes), GM A9 (81 lines), session 10
// (50), UDS / KWP 14 (54) and GMLAN 04 (44) clear the module's codes; after ATIF0/ATIFP K-line
// replies come as whole frames. Other requests get NO DATA. nrc.<ACR>=<code> makes the module
// answer "7F <service> <code>"; services.<ACR> lists the services it knows (e.g. 10 18), others get
// "7F <service> 11". tp2.<ACR>=<logical address> makes a VW module answer over a TP2.0 channel
// only: set up at header 200 with "<address> C0 ..." (it answers from 200 + address, giving
// channel 740 for the tester and 300 for itself), started with A0, then KWP 18 or 14 in a data
// frame, which it acknowledges (B1) and answers in data frames; A8 closes the channel.
package sensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class VehicleBus {
    private final ObdSensor sensor;
    private String header = "";
    private String filter = "";
    private boolean headers;
    private boolean mediumSpeed;
    private boolean rawFrames;
    private int pin = -1;
    /** The module whose TP2.0 channel is open, or null. */
    private String tp2Module;

    VehicleBus(ObdSensor sensor) {
        this.sensor = sensor;
    }

    /** The reply to cmd (spaces removed, upper case, LM as AT), or null when ObdSensor answers. */
    String answer(String cmd) {
        if (cmd.startsWith("ATSH")) {
            header = cmd.substring(4);
            return null;
        }
        if (cmd.startsWith("ATCF")) {
            filter = cmd.substring(4);
            return null;
        }
        if (cmd.equals("ATH0") || cmd.equals("ATH1")) {
            headers = cmd.equals("ATH1");
            return null;
        }
        if (cmd.startsWith("ATIF")) {
            // IF0 and IFP show K-line replies as whole frames: header, data, checksum
            rawFrames = cmd.equals("ATIF0") || cmd.equals("ATIFP");
            return null;
        }
        if (cmd.startsWith("ATSM") && cmd.length() == 6) {
            // the K-line pin the adapter listens on, in the high digit
            pin = Integer.parseInt(cmd.substring(4), 16) >> 4;
            return null;
        }
        if (cmd.startsWith("ATSP")) {
            // "ATSP=" selects the medium-speed CAN on pins 3/11
            mediumSpeed = cmd.equals("ATSP=");
            return null;
        }
        if (cmd.equals("ATD")) {
            header = "";
            filter = "";
            headers = false;
            rawFrames = false;
            pin = -1;
            return null;
        }
        if (cmd.equals("ATDP")) {
            return "CAN" + protocol();
        }
        if (cmd.equals("ATTC") || cmd.equals("ATTCP") || cmd.equals("ATTCA")) {
            List<String> codes = codes(emissionKey(cmd.equals("ATTC") ? 3 : cmd.equals("ATTCP") ? 7 : 10));
            return codes.isEmpty() ? "NO DATA" : String.join("\r", codes);
        }
        if (cmd.startsWith("ATUAT")) {
            int mode = Integer.parseInt(cmd.substring(5), 16);
            return codes(emissionKey(mode)).isEmpty() ? "NO DATA" : extended() ? "18 DA F1 10" : "07 E8";
        }
        if (cmd.equals("03") || cmd.equals("07") || cmd.equals("0A")) {
            return emissions(Integer.parseInt(cmd, 16));
        }
        if (header.equals("200") && cmd.startsWith("C0", 2)) {
            return tp2Setup(cmd.substring(0, 2));
        }
        if (header.equals("740") && tp2Module != null) {
            return tp2(cmd);
        }
        if (cmd.length() >= 4 && !cmd.startsWith("AT") && !cmd.startsWith("01") && !cmd.startsWith("09") && !cmd.equals("04")
                || cmd.equals("04") && moduleAt(header) != null) {
            return module(cmd);
        }
        return null;
    }

    private int protocol() {
        return Integer.parseInt(sensor.profile.getProperty("protocol", "6").trim());
    }

    private boolean extended() {
        return protocol() == 7 || protocol() == 9;
    }

    private static String emissionKey(int mode) {
        return mode == 3 ? "codes.ECM" : mode == 7 ? "pending.ECM" : "permanent.ECM";
    }

    private List<String> codes(String key) {
        List<String> codes = new ArrayList<>();
        for (String code : sensor.profile.getProperty(key, "").trim().split("\\s+")) {
            if (!code.isEmpty()) {
                codes.add(code);
            }
        }
        return codes;
    }

    /** Mode 03/07/0A from the engine ECU: 0x40 + mode, on CAN a count, then two bytes a code. */
    private String emissions(int mode) {
        List<String> codes = codes(emissionKey(mode));
        String ecu = extended() ? "18DAF110" : "7E8";
        if (codes.isEmpty() || !filter.isEmpty() && !filter.equals(ecu)) {
            return "NO DATA";
        }
        List<Integer> data = new ArrayList<>();
        data.add(0x40 + mode);
        if (protocol() >= 6) {
            data.add(codes.size());
        }
        for (String code : codes) {
            addCode(data, code);
        }
        return protocol() >= 6 && headers ? canFrames(data, ecu, true) : line(data);
    }

    /** A module's reply to a request, chosen by the request's service byte. */
    private String module(String request) {
        String acronym = moduleAt(header);
        String modulePin = sensor.profile.getProperty("pin." + acronym);
        if (acronym == null || mediumSpeed != "MS".equals(sensor.profile.getProperty("bus." + acronym)) || sensor.profile.containsKey("tp2." + acronym)
                || modulePin != null && pin != -1 && pin != Integer.parseInt(modulePin.trim())) {
            return "NO DATA";
        }
        String nrc = sensor.profile.getProperty("nrc." + acronym);
        // a K-line request may start with its length, e.g. 04 18 02 FF FF
        String service = Integer.parseInt(request.substring(0, 2), 16) == request.length() / 2 - 1
                ? request.substring(2, 4) : request.substring(0, 2);
        String services = sensor.profile.getProperty("services." + acronym);
        if (nrc == null && services != null && !services.contains(service)) {
            nrc = "11"; // service not supported
        }
        if (nrc != null) {
            return "7F " + service + " " + nrc.trim();
        }
        List<String> codes = codes("codes." + acronym);
        List<Integer> data = new ArrayList<>();
        switch (service) {
            case "19":
                if (header.startsWith("6C") && header.length() == 6) {
                    // J1850 class 2: one line a code, 59 code status (current, history)
                    List<String> lines = new ArrayList<>();
                    for (String code : codes) {
                        List<Integer> codeLine = new ArrayList<>();
                        codeLine.add(0x59);
                        addCode(codeLine, code);
                        codeLine.add(0x12);
                        lines.add(line(codeLine));
                    }
                    return codes.isEmpty() ? "NO DATA" : String.join("\r", lines);
                }
                data.add(0x59);
                data.add(0x02);
                data.add(0xFF);
                for (String code : codes) {
                    addCode(data, code);
                    data.add(0x00);
                    data.add(0x08); // confirmed
                }
                return header.length() <= 3 || header.length() == 8 ? canFrames(data, responseId(), false) : line(data);
            case "10":
                return "50 " + request.substring(2, 4);
            case "04":
            case "14":
                // GMLAN or UDS / KWP ClearDiagnosticInformation: this module's codes only
                sensor.profile.setProperty("codes." + acronym, "");
                data.add(Integer.parseInt(service, 16) + 0x40);
                return header.length() <= 3 || header.length() == 8 ? canFrames(data, responseId(), false) : line(data);
            case "13":
            case "17":
            case "18":
                data = kwpCodes(service, codes);
                return header.length() == 6 && rawFrames ? kLineFrame(data) : line(data);
            case "A9":
                if (codes.isEmpty() || !request.equals("A981DA")) {
                    return "NO DATA";
                }
                List<String> lines = new ArrayList<>();
                for (String code : codes) {
                    List<Integer> codeLine = new ArrayList<>();
                    codeLine.add(0x81);
                    addCode(codeLine, code);
                    codeLine.add(0x00);
                    codeLine.add(0x12); // current, history
                    codeLine.add(0x00);
                    codeLine.add(0x00);
                    lines.add(line(codeLine));
                }
                return String.join("\r", lines);
            default:
                return "NO DATA";
        }
    }

    /** A KWP code read's reply: 0x40 + service, count, two bytes a code and (but to 13) its status. */
    private static List<Integer> kwpCodes(String service, List<String> codes) {
        List<Integer> data = new ArrayList<>();
        data.add(Integer.parseInt(service, 16) + 0x40);
        data.add(codes.size());
        for (String code : codes) {
            addCode(data, code);
            if (!service.equals("13")) {
                data.add(0x20); // stored
            }
        }
        return data;
    }

    /** The reply to a TP2.0 channel setup at a logical address: the module there, or none. */
    private String tp2Setup(String address) {
        tp2Module = null;
        for (String key : sensor.profile.stringPropertyNames()) {
            if (key.startsWith("tp2.") && sensor.profile.getProperty(key).trim().equalsIgnoreCase(address)) {
                tp2Module = key.substring(4);
            }
        }
        // positive (D0), then the module's channel (300) and the tester's (740), low byte first
        return tp2Module == null ? "NO DATA" : String.format(Locale.US, "%03X 00 D0 00 03 40 07 01", 0x200 + Integer.parseInt(address, 16));
    }

    /** A frame on the open TP2.0 channel: its parameters (A0), a data frame (1x: the last of a request), an ack (Bx), close (A8). */
    private String tp2(String frame) {
        if (frame.startsWith("A0")) {
            return "300 A1 0F 8A FF 32 FF";
        }
        if (frame.equals("A8")) {
            tp2Module = null;
            return "300 A8";
        }
        if (!frame.startsWith("1") || frame.length() < 8) {
            return "NO DATA"; // the module answers no ack
        }
        // the frame: op, length (two bytes), the KWP request
        String service = frame.substring(6, 8);
        List<Integer> data = new ArrayList<>(List.of(0x7F, Integer.parseInt(service, 16), 0x11));
        if (service.equals("18")) {
            data = kwpCodes(service, codes("codes." + tp2Module));
        } else if (service.equals("14")) {
            sensor.profile.setProperty("codes." + tp2Module, "");
            data = new ArrayList<>(List.of(0x54));
        }
        int length = data.size();
        data.add(0, length >> 8);
        data.add(1, length & 0xFF);
        // acknowledged, then the reply in frames of 7 bytes after the op (2x, the last 1x)
        StringBuilder text = new StringBuilder("300 B1");
        for (int i = 0, n = 0; i < data.size(); i += 7, n = (n + 1) % 16) {
            List<Integer> part = new ArrayList<>();
            part.add((i + 7 >= data.size() ? 0x10 : 0x20) + n);
            part.addAll(data.subList(i, Math.min(i + 7, data.size())));
            text.append("\r").append(line(part));
        }
        return text.toString();
    }

    /** A K-line frame from the module to the tester: format/length, F1, module, data, checksum. */
    private String kLineFrame(List<Integer> data) {
        List<Integer> frame = new ArrayList<>();
        frame.add(0x80 | data.size());
        frame.add(0xF1);
        frame.add(Integer.parseInt(header.substring(2, 4), 16));
        frame.addAll(data);
        int sum = 0;
        for (int b : frame) {
            sum += b;
        }
        frame.add(sum & 0xFF);
        return line(frame);
    }

    /** The acronym whose address.<ACR> the header names. */
    private String moduleAt(String header) {
        String id = header.length() == 6 ? header.substring(2, 4) : header;
        for (String key : sensor.profile.stringPropertyNames()) {
            if (key.startsWith("address.") && sensor.profile.getProperty(key).trim().equalsIgnoreCase(id)) {
                return key.substring(8);
            }
        }
        return null;
    }

    /** The flow-control id the app set, else the usual request id + 8. */
    private String responseId() {
        if (!filter.isEmpty()) {
            return filter;
        }
        return String.format(Locale.US, "%03X", Integer.parseInt(header, 16) + 8);
    }

    /** The two bytes of a code such as P0300 or U0100. */
    private static void addCode(List<Integer> data, String code) {
        int system = "PCBU".indexOf(code.charAt(0));
        int value = Integer.parseInt(code.substring(1, 5), 16);
        data.add(system << 6 | value >> 8);
        data.add(value & 0xFF);
    }

    /**
     * ISO-TP frames: a single frame "len data" or a first frame "10 len data" and consecutive
     * frames "2n data". The ECU id leads every line when everyLine (headers shown), else only a
     * multi-frame reply's first line (the layout the SDK's UDS parser reads).
     */
    private static String canFrames(List<Integer> data, String ecu, boolean everyLine) {
        if (data.size() <= 7) {
            List<Integer> frame = new ArrayList<>();
            frame.add(data.size());
            frame.addAll(data);
            return (everyLine ? ecu + " " : "") + line(frame);
        }
        StringBuilder text = new StringBuilder(ecu + " 10 " + String.format(Locale.US, "%02X ", data.size()));
        text.append(line(data.subList(0, 6)));
        for (int i = 6, n = 1; i < data.size(); i += 7, n = (n + 1) % 16) {
            List<Integer> frame = new ArrayList<>();
            frame.add(0x20 + n);
            frame.addAll(data.subList(i, Math.min(i + 7, data.size())));
            text.append("\r").append(everyLine ? ecu + " " : "").append(line(frame));
        }
        return text.toString();
    }

    private static String line(List<Integer> bytes) {
        StringBuilder text = new StringBuilder();
        for (int b : bytes) {
            text.append(text.length() == 0 ? "" : " ").append(String.format(Locale.US, "%02X", b));
        }
        return text.toString();
    }
}
