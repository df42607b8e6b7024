package com.sybedor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Decodes an ECU's reply to an emission-code request (mode 03, 07 or 0A) into codes such as
 * P0300. A line may start with the ECU's CAN id (3 or 8 hex digits), which is then followed by
 * the frame's PCI byte(s); "0:"-style frame numbers and "00A"-style length lines are skipped.
 * The data is 0x40 + mode, on CAN a code count, then two bytes per code. P0000 is padding.
 */
public final class TroubleCodeParser {
    public final String reply;
    public final int mode;

    public TroubleCodeParser(String reply, Integer mode) {
        this.reply = reply;
        this.mode = mode;
    }

    public final List<String> parseCodes() {
        List<String> codes = new ArrayList<>();
        if (ObdUtils.containsNoData(reply)) {
            return codes;
        }
        List<Integer> data = new ArrayList<>();
        for (String line : reply.replace(">", "").split("\r")) {
            String[] tokens = line.trim().split("\\s+");
            if (line.trim().isEmpty() || tokens.length == 1 && tokens[0].length() == 3) {
                continue;
            }
            int start = 0;
            if (tokens[0].length() == 3 || tokens[0].length() == 8) {
                // a CAN id, then the PCI: 1x LL opens a multi-frame reply, any other byte is one
                start = tokens.length > 1 && tokens[1].startsWith("1") ? 3 : 2;
            } else if (tokens[0].endsWith(":")) {
                start = 1;
            }
            for (int i = start; i < tokens.length; i++) {
                try {
                    data.add(Integer.parseInt(tokens[i], 16));
                } catch (NumberFormatException e) {
                    throw new ResponseFormatException("Not a hex byte: " + tokens[i]);
                }
            }
        }
        if (data.isEmpty() || data.get(0) != 0x40 + mode) {
            throw new ResponseFormatException(String.format(Locale.US, "No mode %02X reply: %s", mode, reply.trim()));
        }
        // CAN replies carry a count, which leaves an odd number of bytes after the mode byte
        int first = data.size() % 2 == 0 ? 2 : 1;
        for (int i = first; i + 1 < data.size(); i += 2) {
            String code = ObdUtils.toDtcCode(data.get(i), data.get(i + 1));
            if (!code.equals("P0000")) {
                codes.add(code);
            }
        }
        return codes;
    }
}
