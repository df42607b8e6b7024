/*
 * Decodes diagnostic replies from vehicle modules into fault codes, per-code status text and
 * descriptions, keeping them in three lists that the parse methods append to and then publish into
 * the shared EnhancedData store. Commands go out through the active ObdAdapter session. The query
 * helpers retry on empty or negative replies (queryRetryNoData retries on NO DATA), and
 * queryCommand records the class of each reply in statusLevel. Separate parse methods handle
 * different reply layouts: marker tokens such as 53, 58, 57, E2/E3 or 81, or bitmap bytes whose
 * bits map to fixed fault texts. Most code-pair layouts become a letter plus four digits. Most
 * parse methods end by calling syncResults, which folds the store's existing codes into the local
 * lists and then points the store's lists at them, so afterwards the store and this parser share
 * the same list objects.
 */
package com.sybedor;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class DtcResponseParser extends LogUtil implements ModuleCodeReader {
    /**
     * Module record the parser reads (acronym, requestId, responseId, protocol, extraData,
     * description). Its codes, statuses and descriptions lists are replaced whenever results are
     * published.
     */
    public final EnhancedData store;
    /**
     * Reply class recorded by queryCommand: 1 for empty, 2 for NO DATA, 3 for negative, 4 for
     * anything else. A new level replaces it only when that level compares greater after both pass
     * through ByteSequenceUtils.decrement.
     */
    public int statusLevel;
    /**
     * Most parse methods append a code and its status together. parseFaultCodes and
     * parseAbsFaultDescriptions append codes with descriptions but no statuses, and several paths
     * append codes with no description, so the three lists need not line up by index.
     */
    public final ArrayList codes;
    /**
     * Status text per code, such as CURRENT/HISTORY or MIL. The parse methods build it from status
     * bytes, and addCode or the 53-marker merge rules combine it when a code repeats.
     */
    public final ArrayList statuses;
    /**
     * Description texts from DtcDescriptions lookups, fixed bit tables or strings handed to
     * addCode.
     */
    public final ArrayList descriptions;

    public DtcResponseParser(EnhancedData store) {
        this.store = store;
        // Level 1 is also the class queryCommand gives a null or empty reply.
        this.statusLevel = 1;
        this.codes = new ArrayList();
        this.statuses = new ArrayList();
        this.descriptions = new ArrayList();
    }

    /**
     * Returns null for an empty, OK or no-data reply, and for a negative one: a 7F byte after an
     * optional header token and up to three bytes, followed by another byte. Otherwise it drops a
     * leading header token of three or eight hex characters and then the next leading token as
     * well. It then deletes ? marks and carriage returns, blanks fixed frame positions and passes
     * the tokens to ObdResponseParser.stripPadding. The reply must contain a space, because both
     * substring calls start at indexOf(" ").
     */
    public static String[] normalizeResponse(String response) {
        if (isEmptyOrOk(response) || RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", response)) {
            return null;
        }
        // Example: "7E8 10 14 59 02 ..." starts with a three-character token and a space, so "7E8
        // " is cut and the text continues at "10".
        if (RegexUtil.matches("^([A-F,a-f,0-9]{3})\\s.*|^([A-F,a-f,0-9]{8})\\s.*", response)) {
            response = response.substring(response.indexOf(" ")).trim();
        }
        // Continuing the example, "10 14 59 02 ..." loses its first token here, leaving "14 59 02
        // ...". Without a header, this step alone removes the first token. Carriage returns are
        // deleted rather than turned into spaces, so the last token of one line and the first
        // token of the next end up joined.
        String payload = response.substring(response.indexOf(" ")).replace("?", "").replace("\r>", "").replace("\r", "").trim();
        ArrayList tokens = new ArrayList(Arrays.asList(payload.split(" ")));
        // Tokens 7 and 8, 15 and 16, and so on are set to XX before stripPadding. With 20 tokens
        // that is indexes 7, 8, 15 and 16; with 8 tokens only index 7.
        for (int i = 7; i < tokens.size(); i += 8) {
            tokens.set(i, "XX");
            if (i + 1 < tokens.size()) {
                tokens.set(i + 1, "XX");
            }
        }
        return ObdResponseParser.stripPadding(tokens);
    }

    /**
     * Treats an adapter acknowledgement as carrying no codes. It is true for an empty reply, a
     * reply that ObdUtils.containsNoData flags, or any reply containing OK or Ok. The reply must
     * not be null, because isEmpty is called first.
     */
    public static boolean isEmptyOrOk(String response) {
        if (response.isEmpty() || ObdUtils.containsNoData(response) || response.contains("OK") || response.contains("Ok")) {
            return true;
        }
        return false;
    }

    /**
     * Null-tolerant: the null test runs first, so a null reply gives false before contains is
     * reached. A reply with NO DATA, or an empty one, also gives false.
     */
    public static boolean hasData(String response) {
        if (response == null || response.contains("NO DATA") || response.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Decodes a multi-line reply carrying a 53 marker, then a code count, then two bytes per code.
     * Each new code gets the given status and a description for the current vehicle. Replies
     * containing NO DATA, matching the negative-reply pattern or lacking 53 anywhere are ignored.
     * A zero count returns before syncResults, so the store is left as it was.
     */
    public final void parseStatusCodes(String fullResponse, String status) {
        String str = fullResponse;
        if (!str.contains("NO DATA") && !RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", str) && str.contains("53")) {
            String cleaned = fullResponse.replace("\r>", "").replace("?", "").replace(">", "");
            // Only the presence of the isExtCAN key matters, not its value. When the key is
            // present, continuation lines lose two leading tokens instead of one.
            boolean isExtCAN = this.store.extraData.containsKey("isExtCAN");
            // Index 3 means exactly three characters, such as one two-digit token and its space,
            // come before the 53. For example, "02 53 01 ..." becomes "00 02 53 01 ...".
            if (cleaned.indexOf("53") == 3) {
                cleaned = "00 " + cleaned;
            }
            ArrayList lineList = new ArrayList(Arrays.asList(cleaned.split("\r")));
            boolean countDistanceRequest = false;
            ArrayList byteStrings = new ArrayList();
            Iterator it = lineList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String next = (String) it.next();
                // The flag is set after the first line, so only that line keeps its leading
                // tokens; every later line takes the else branch.
                if (!countDistanceRequest) {
                    byteStrings.addAll(Arrays.asList(next.split(" ")));
                    countDistanceRequest = true;
                } else if (countDistanceRequest) {
                    // Continuation lines: blank out their frame header bytes
                    String[] split = next.split(" ");
                    // With isExtCAN set, each continuation line needs at least two tokens, or
                    // split[1] is out of range.
                    split[0] = "XX";
                    if (isExtCAN) {
                        split[1] = "XX";
                    }
                    byteStrings.addAll(Arrays.asList(split));
                }
            }
            ArrayList stripPadding = new ArrayList(Arrays.asList(ObdResponseParser.stripPadding(byteStrings)));
            // The count is the token right after the first 53 left by stripPadding. Example:
            // tokens 53 02 01 33 C1 05 give a count of 2 and the code bytes 01 33 and C1 05.
            int indexOf = stripPadding.indexOf("53");
            int codesReported = Integer.parseInt((String) stripPadding.get(indexOf + 1), 16);
            if (codesReported == 0) {
                return;
            }
            int start = indexOf + 2;
            // subList throws IndexOutOfBoundsException when fewer than count*2 tokens follow the
            // count, and this method does not catch it.
            ArrayList codeList = new ArrayList(stripPadding.subList(start, (codesReported * 2) + start));
            for (int index = 0; index < codesReported; index++) {
                int i = index * 2;
                int highByte = Integer.parseInt((String) codeList.get(i), 16);
                int lowByte = Integer.parseInt((String) codeList.get(i + 1), 16);
                // The top two bits of the first byte pick the letter: 0 gives P (80), 1 gives C
                // (67), 2 gives B (66), 3 gives U (85). The space (32) is reachable only when the
                // parsed value exceeds FF. The next two bits and the three remaining nibbles
                // become the digits, so bytes 01 33 give P0133 and C1 05 give U0105.
                int ch = (highByte >> 6) != 0 ? (highByte >> 6) != 1 ? (highByte >> 6) != 2 ? (highByte >> 6) != 3 ? 32 : 85 : 66 : 67 : 80;
                String format = String.format(Locale.US, "%s%s%s%s%s", Character.valueOf((char) ch), Character.valueOf(ObdUtils.toHexDigit((highByte >> 4) & 3)), Character.valueOf(ObdUtils.toHexDigit(highByte & 15)), Character.valueOf(ObdUtils.toHexDigit(lowByte >> 4)), Character.valueOf(ObdUtils.toHexDigit(lowByte & 15)));
                // A P0000 not already in the list is not added. A repeated code only has its
                // status merged and gets no new description.
                if (format.equals("P0000") || this.codes.contains(format)) {
                    if (this.codes.contains(format)) {
                        int existingIndex = this.codes.indexOf(format);
                        String existingStatus = (String) this.statuses.get(existingIndex);
                        String mergedStatus;
                        // Merge rules: an empty existing status takes the new one, CURRENT/HISTORY
                        // stays, HISTORY or CURRENT becomes CURRENT/HISTORY, and any other
                        // existing text becomes empty. The result is written only when the new
                        // status differs from the old. So CURRENT seen twice stays CURRENT, while
                        // HISTORY followed by CURRENT gives CURRENT/HISTORY.
                        if (!existingStatus.equals("")) {
                            switch (existingStatus) {
                                case "CURRENT/HISTORY":
                                    mergedStatus = existingStatus;
                                    break;
                                case "HISTORY":
                                case "CURRENT":
                                    mergedStatus = "CURRENT/HISTORY";
                                    break;
                                default:
                                    mergedStatus = "";
                                    break;
                            }
                        } else {
                            mergedStatus = status;
                        }
                        if (!status.equals(existingStatus)) {
                            this.statuses.set(existingIndex, mergedStatus);
                        }
                    }
                } else {
                    this.codes.add(format);
                    this.statuses.add(status);
                    // The shared DtcDescriptions.instance is created on first use and then reused
                    // through the static field.
                    if (DtcDescriptions.instance == null) {
                        DtcDescriptions.instance = new DtcDescriptions();
                    }
                    this.descriptions.add(DtcDescriptions.instance.describeCurrentVehicle(format));
                }
            }
            syncResults();
            int size = this.codes.size();
        }
    }

    /**
     * Decodes K-line style lines, each led by a format byte, with code byte pairs starting at
     * token 4. A negative reply is ignored unless its code byte is 78. Only replies containing 53
     * somewhere are decoded. New codes get the given status but no description, and a repeated
     * code has its status merged by the same rules as parseStatusCodes.
     */
    public final void parseKLineCodes(String response, String status) {
        if (RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", response)
                && !RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(78).*(\\s)?(>)?", response)) {
            return;
        }
        if (response.contains("53")) {
            String[] lines = response.replace(">", "").split("\r");
            logInfo("lineArray count: " + lines.length);
            for (int i = 0; i < lines.length; i++) {
                // A negative line inside a multi-line reply is skipped on its own; the loop goes
                // on to the next line.
                if (!RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", lines[i])) {
                    String[] lineBytes = lines[i].split(" ");
                    logInfo("KLINE Array: " + Arrays.toString(lineBytes));
                    logInfo("byteArray count: " + lineBytes.length);
                    // A line with an even token count of eight or more ((length - 5) odd and above
                    // 1) loses its first token, so the format byte moves to index 0. Example:
                    // eight tokens give 3, so the first token is dropped; seven tokens give 2 and
                    // six give 1, and both are kept as they are.
                    if ((lineBytes.length - 5) % 2 == 1 && (lineBytes.length - 5) > 1) {
                        ArrayList arrayList = new ArrayList(Arrays.asList(lineBytes));
                        arrayList.remove(0);
                        lineBytes = (String[]) arrayList.toArray(new String[arrayList.size()]);
                    }
                    if (lineBytes.length > 0) {
                        int formatByte;
                        // A non-hex token ends the whole method without syncResults. Codes
                        // appended from earlier lines stay in the lists.
                        try {
                            formatByte = Integer.parseInt(lineBytes[0], 16);
                        } catch (NumberFormatException unused) {
                            logError("Error decodeing response");
                            return;
                        }
                        // Code count = ((format byte & 3F) - 1) / 2, truncated. Example: 87 gives
                        // (7 - 1) / 2 = 3. A masked value of 0 or 1 gives 0, so that line adds
                        // nothing.
                        int tcCount = ((formatByte & 63) - 1) / 2;
                        logInfo("line:" + i + " tcCountOnThisLine " + tcCount);
                        for (int i2 = 0; i2 < tcCount; i2++) {
                            // Code i reads tokens i*2+4 and i*2+5, so it needs more than i*2+5
                            // tokens. The first pair therefore sits at indexes 4 and 5, and a
                            // short line ends its loop early.
                            if (lineBytes.length <= (i2 * 2) + 5) {
                                break;
                            }
                            int byteIndex = (i2 * 2) + 4;
                            int highByte;
                            int lowByte;
                            int ch;
                            try {
                                highByte = Integer.parseInt(lineBytes[byteIndex], 16);
                                lowByte = Integer.parseInt(lineBytes[byteIndex + 1], 16);
                                // Same letter rule as parseStatusCodes: the top two bits 0 to 3
                                // give P, C, B or U, and 32 (space) applies only to values above
                                // FF.
                                if ((highByte >> 6) != 0) {
                                    if ((highByte >> 6) != 1) {
                                        if ((highByte >> 6) != 2) {
                                            if ((highByte >> 6) != 3) {
                                                ch = 32;
                                            } else {
                                                ch = 85;
                                            }
                                        } else {
                                            ch = 66;
                                        }
                                    } else {
                                        ch = 67;
                                    }
                                } else {
                                    ch = 80;
                                }
                            } catch (NumberFormatException unused2) {
                                logError("Error decodeing response");
                                return;
                            }
                            String format = String.format(Locale.US, "%s%s%s%s%s", Character.valueOf((char) ch), Character.valueOf(ObdUtils.toHexDigit((highByte >> 4) & 3)), Character.valueOf(ObdUtils.toHexDigit(highByte & 15)), Character.valueOf(ObdUtils.toHexDigit(lowByte >> 4)), Character.valueOf(ObdUtils.toHexDigit(lowByte & 15)));
                            logInfo("Temp code: " + format);
                            // Same P0000 filtering and status merge as parseStatusCodes. The
                            // difference is that a new code is stored without a description here.
                            if (format.equals("P0000") || this.codes.contains(format)) {
                                if (this.codes.contains(format)) {
                                    int indexOf = this.codes.indexOf(format);
                                    String existingStatus = (String) this.statuses.get(indexOf);
                                    String mergedStatus;
                                    if (existingStatus.equals("")) {
                                        mergedStatus = status;
                                    } else {
                                        switch (existingStatus) {
                                            case "CURRENT/HISTORY":
                                                mergedStatus = existingStatus;
                                                break;
                                            case "HISTORY":
                                            case "CURRENT":
                                                mergedStatus = "CURRENT/HISTORY";
                                                break;
                                            default:
                                                mergedStatus = "";
                                                break;
                                        }
                                    }
                                    if (!status.equals(existingStatus)) {
                                        this.statuses.set(indexOf, mergedStatus);
                                    }
                                }
                            } else {
                                this.codes.add(format);
                                this.statuses.add(status);
                            }
                        }
                    }
                }
            }
            syncResults();
            int size = this.codes.size();
        }
    }

    /**
     * Counts the set bits across the first three space-separated hex tokens. Fewer than three
     * tokens logs the module, request id and reply, and returns 0. A token that is not hex counts
     * as 0. Example: "05 80 FF" gives 2 + 1 + 8 = 11.
     */
    public final int countFlaggedBits(String response) {
        String[] split = response.split(" ");
        int thirdByte = 0;
        if (split.length < 3) {
            DeviceConnection deviceConnection = VehicleScanner.connection;
            StringBuilder sb = new StringBuilder("Invalid String Length Module: ");
            sb.append(this.store.acronym);
            sb.append("RequestID: ");
            sb.append(this.store.requestId);
            sb.append(" length: ");
            sb.append(split.length);
            sb.append(" Expected >3, fullResponse: ");
            sb.append(response);
            // The Throwable is never thrown; only its message is logged.
            Throwable error = new Throwable(sb.toString());
            LogDelegate.log(error.getMessage());
            return 0;
        }
        int firstByte;
        try {
            firstByte = Integer.parseInt(split[0], 16);
        } catch (NumberFormatException e) {
            DeviceConnection deviceConnection = VehicleScanner.connection;
            LogDelegate.log(e.getMessage());
            firstByte = 0;
        }
        int secondByte;
        try {
            secondByte = Integer.parseInt(split[1], 16);
        } catch (NumberFormatException e) {
            DeviceConnection deviceConnection = VehicleScanner.connection;
            LogDelegate.log(e.getMessage());
            secondByte = 0;
        }
        try {
            thirdByte = Integer.parseInt(split[2], 16);
        } catch (NumberFormatException e) {
            DeviceConnection deviceConnection = VehicleScanner.connection;
            LogDelegate.log(e.getMessage());
        }
        return countBits(firstByte) + countBits(secondByte) + countBits(thirdByte);
    }

    /**
     * Decodes a 58-marked reply with three bytes per code: two code bytes and a status byte. It
     * returns the number of codes held after syncing, which includes codes from earlier calls. A
     * reply that fails hasData, looks negative or is shorter than ten characters returns 0 without
     * touching the lists. readKwpModuleCodes feeds it the reply to 1800FF00.
     */
    public final int parseAbsCodes(String response) {
        String status;
        if (!hasData(response)) {
            return 0;
        }
        if (RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", response)) {
            return 0;
        }
        if (response.length() < 10) {
            logInfo("Decoding: String too short! : " + response);
            return 0;
        }
        String trim = response.trim();
        // For a reply starting with 58, the XX prefix puts the 58 at character 2 of the spaceless
        // string, which the fixed offsets below depend on. Example: "58 02 01 33 20 ..." becomes
        // "XX5802013320...", so the count is read from characters 4-6 ("02") and code data starts
        // at character 6.
        if (trim.startsWith("58") || trim.startsWith("59")) {
            logInfo("ABS: Padding...");
            trim = "XX " + trim;
        }
        // Drop the two characters following each line break
        int i = 0;
        // Each pass finds the next carriage return after the previous position and removes it
        // together with the two characters after it. Example: "AA\rBCDE" becomes "AADE". A
        // carriage return among the last three characters is kept here and removed by the replace
        // below.
        while (i != -1) {
            int searchFrom = i + 1;
            i = trim.indexOf("\r", searchFrom);
            if (i != -1 && trim.length() > i + 3) {
                trim = trim.substring(0, i) + trim.substring(i + 3);
            }
        }
        String replace = trim.replace(" ", "").replace("?", "").replace("\r", "");
        // The search runs on the spaceless string, so 58 is matched by characters, not on token
        // boundaries.
        int indexOf = replace.indexOf("58");
        if (indexOf < 0) {
            return 0;
        }
        // The two characters after 58 give expectedCodes, which is used only to return early on
        // zero and for the log. The loop limit codeCount is read separately from characters 4-6 of
        // the whole string, and the two match when 58 sits at index 2.
        int expectedCodes = Integer.parseInt(replace.substring(indexOf + 2, indexOf + 4), 16);
        logInfo(String.format(Locale.US, "Expecting %d codes.", Integer.valueOf(expectedCodes)));
        if (expectedCodes == 0) {
            return 0;
        }
        int codeCount = replace.length() > 6 ? Integer.parseInt(replace.substring(4, 6), 16) : 0;
        if (replace.length() < 6) {
            return 0;
        }
        String codeData = replace.substring(6);
        int offset = 0;
        for (int codeIndex = 0; offset < codeData.length() - 6 && codeIndex < codeCount; codeIndex++, offset += 6) {
            String codeChunk = codeData.substring(offset, offset + 6);
            // Each six-character chunk splits into high byte, low byte and status byte. A non-hex
            // piece is logged and read as 0, so a damaged chunk still produces a code.
            String[] strArr = {codeChunk.substring(0, 2).trim(), codeChunk.substring(2, 4).trim(), codeChunk.substring(4, 6).trim()};
            int highByte;
            try {
                highByte = Integer.parseInt(strArr[0], 16);
            } catch (NumberFormatException e) {
                logError(e.getMessage());
                highByte = 0;
            }
            int lowByte;
            try {
                lowByte = Integer.parseInt(strArr[1], 16);
            } catch (NumberFormatException e2) {
                logError(e2.getMessage());
                lowByte = 0;
            }
            int statusByte;
            try {
                statusByte = Integer.parseInt(strArr[2], 16);
            } catch (NumberFormatException e3) {
                logError(e3.getMessage());
                statusByte = 0;
            }
            int ch = 32;
            // The status comes only from exact byte values: 20 STORED, 40 PENDING, 60 ACTIVE, 80
            // MIL, A0 STORED/MIL, C0 PENDING/MIL, E0 ACTIVE/MIL. Any other value, such as 21 or
            // 00, leaves the status empty.
            if (statusByte == 32) {
                status = "STORED";
            } else {
                status = "";
            }
            if (statusByte == 64) {
                status = "PENDING";
            }
            if (statusByte == 96) {
                status = "ACTIVE";
            }
            if (statusByte == 128) {
                status = "MIL";
            }
            if (statusByte == 160) {
                status = "STORED/MIL";
            }
            if (statusByte == 192) {
                status = "PENDING/MIL";
            }
            if (statusByte == 224) {
                status = "ACTIVE/MIL";
            }
            // ch starts at 32, so only a byte above FF keeps the space; otherwise the top two bits
            // pick P, C, B or U.
            if ((highByte >> 6) != 0) {
                if ((highByte >> 6) != 1) {
                    if ((highByte >> 6) != 2) {
                        if ((highByte >> 6) == 3) {
                            ch = 85;
                        }
                    } else {
                        ch = 66;
                    }
                } else {
                    ch = 67;
                }
            } else {
                ch = 80;
            }
            String format = String.format(Locale.US, "%s%s%s%s%s", Character.valueOf((char) ch), Character.valueOf(ObdUtils.toHexDigit((highByte >> 4) & 3)), Character.valueOf(ObdUtils.toHexDigit(highByte & 15)), Character.valueOf(ObdUtils.toHexDigit(lowByte >> 4)), Character.valueOf(ObdUtils.toHexDigit(lowByte & 15)));
            logInfo("Code found: " + format);
            logInfo("Status: " + status);
            // Codes beginning P0000 are dropped. Others go through addCode, which merges status
            // flags on a repeat and stores no description here because none is passed.
            if (!format.startsWith("P0000")) {
                addCode(format, status, null);
            }
        }
        StringBuilder sb = new StringBuilder("ENHANCED: found ");
        sb.append(this.codes.size());
        sb.append(" codes");
        logInfo(sb.toString());
        syncResults();
        return this.codes.size();
    }

    /**
     * Decodes one code per line. Each line starts with token 81, followed by two code bytes, one
     * unread token and a status byte. Empty replies, NO DATA replies and replies led by 7F are
     * ignored. A line shorter than eight characters ends the loop, so later lines are not read. A
     * line with too few tokens, or with another first token, is logged and skipped.
     */
    public final void parseGmCodes(String response) {
        if (response.isEmpty() || response.contains("NO DATA") || response.startsWith("7F")) {
            return;
        }
        String[] lines = response.split("\r");
        logInfo(String.format(Locale.US, "String: %s => expecting %s codes", response, Integer.valueOf(lines.length)));
        for (String line : lines) {
            if (line.length() < 8) {
                break;
            }
            logInfo(String.format(Locale.US, "item: %s", line));
            ArrayList tokens = new ArrayList(Arrays.asList(line.split(" ")));
            if (tokens.size() < 7) {
                LogDelegate.log("Unexpected line format, skipping line: " + line);
            } else if (!((String) tokens.get(0)).equals("81")) {
                LogDelegate.log("GM Response Line Invalid Start - skipping line");
            } else {
                // After 81 is removed, tokens 0 and 1 are the code bytes and token 3 is the
                // status; token 2 is not read.
                tokens.remove(0);
                int highByte;
                try {
                    highByte = Integer.parseInt((String) tokens.get(0), 16);
                } catch (NumberFormatException e) {
                    logError(e.getMessage());
                    highByte = 0;
                }
                int lowByte;
                try {
                    lowByte = Integer.parseInt((String) tokens.get(1), 16);
                } catch (NumberFormatException e) {
                    logError(e.getMessage());
                    lowByte = 0;
                }
                int statusByte;
                if (tokens.size() > 3) {
                    try {
                        statusByte = Integer.parseInt((String) tokens.get(3), 16);
                    } catch (NumberFormatException e) {
                        logError(e.getMessage());
                        statusByte = 0;
                    }
                } else {
                    statusByte = 0;
                }
                String status;
                // Status bits 02, 10 and 80 add CURRENT, HISTORY and MIL, in that order. Example:
                // 92 gives CURRENT/HISTORY/MIL, 10 gives HISTORY and 00 gives an empty status.
                if ((statusByte & 2) != 0) {
                    status = "CURRENT";
                } else {
                    status = "";
                }
                if ((statusByte & 16) != 0) {
                    status = status.length() > 0 ? status + "/HISTORY" : "HISTORY";
                }
                if ((statusByte & 128) != 0) {
                    status = status.length() > 0 ? status + "/MIL" : "MIL";
                }
                int system = highByte >> 6;
                int ch = system != 0 ? system != 1 ? system != 2 ? system != 3 ? 32 : 85 : 66 : 67 : 80;
                char hexDigit = ObdUtils.toHexDigit((highByte >> 4) & 3);
                char hexDigit2 = ObdUtils.toHexDigit(highByte & 15);
                char hexDigit3 = ObdUtils.toHexDigit(lowByte >> 4);
                char hexDigit4 = ObdUtils.toHexDigit(lowByte & 15);
                String format = String.format(Locale.US, "%s%s%s%s%s", Character.valueOf((char) ch), Character.valueOf(hexDigit), Character.valueOf(hexDigit2), Character.valueOf(hexDigit3), Character.valueOf(hexDigit4));
                if (!format.equals("P0000")) {
                    addCode(format, status, null);
                }
            }
        }
        syncResults();
        int size = this.codes.size();
    }

    /**
     * Decodes a 57-marked reply: a count token, then three tokens per code, with each code looked
     * up under a Nissan-specific key. Replies with NO DATA, starting with 7F or with no 57 return
     * 0. A new non-P0000 code is appended with its status and description; a repeat is ignored
     * rather than merged. A non-hex token throws NumberFormatException out of the method.
     */
    public final int parseNissanCodes(String response) {
        if (response.contains("NO DATA") || response.startsWith("7F")) {
            return 0;
        }
        if (response.indexOf("57") < 0) {
            return 0;
        }
        // The 00 prefix shifts the original tokens by one, so the dropped indexes 0, 8, 16 ...
        // fall on the added token and on positions 7, 15 ... of the original reply.
        String[] tokens = ("00 " + response.replace(">", "").trim()).split(" ");
        String joined = "";
        // Skip the first token of every 8-token frame
        for (int i = 0; i < tokens.length; i++) {
            if (i % 8 > 0) {
                joined = joined + " " + tokens[i];
            }
        }
        String trim = joined.trim();
        logInfo(String.format(Locale.US, "Decoding message: " + trim, new Object[0]));
        // Decoding restarts at the first 57, which becomes split[0]. split[1] is the count, and
        // code triples follow from index 2. At least five tokens are needed, that is, one full
        // triple.
        String[] split = trim.substring(trim.indexOf("57")).trim().split(" ");
        if (split.length < 5) {
            logError("Invalid response length");
            return 0;
        }
        // The count is capped by the triples actually present. Example: a count of 05 with 11
        // tokens gives min(5, (11 - 2) / 3) = 3 codes.
        int min = Math.min(Integer.parseInt(split[1], 16), (split.length - 2) / 3);
        for (int i2 = 0; i2 < min; i2++) {
            int offset = i2 * 3;
            int highByte = Integer.parseInt(split[offset + 2], 16);
            int lowByte = Integer.parseInt(split[offset + 3], 16);
            int statusByte = Integer.parseInt(split[offset + 4], 16);
            String dtcCode = ObdUtils.toDtcCode(highByte, lowByte);
            // The low five status bits form a sub-code, and the bits masked by 60 choose the
            // status: 60 gives HISTORY / CURRENT, 40 gives HISTORY, 20 gives CURRENT and 00 gives
            // an empty status.
            int subCode = statusByte & 31;
            int historyBits = statusByte & 96;
            String status = historyBits == 96 ? "HISTORY / CURRENT" : historyBits == 64 ? "HISTORY" : historyBits == 32 ? "CURRENT" : "";
            String lookupCode;
            // With bit 80 clear, the lookup key gets a -N suffix holding the sub-code as two
            // uppercase hex digits; with bit 80 set, the plain code is looked up. Example for code
            // P0133: status 25 gives sub-code 05, status CURRENT and key P0133-N05. Status A5
            // gives status CURRENT and key P0133.
            if ((statusByte & 128) == 0) {
                lookupCode = String.format(Locale.US, "%s-N%02x", dtcCode, Integer.valueOf(subCode)).toUpperCase(Locale.US);
            } else {
                lookupCode = dtcCode;
            }
            // The stored code is the plain dtcCode even when a suffixed key was used to find the
            // description.
            if (!dtcCode.equals("P0000") && !this.codes.contains(dtcCode)) {
                this.codes.add(dtcCode);
                this.statuses.add(status);
                if (DtcDescriptions.instance == null) {
                    DtcDescriptions.instance = new DtcDescriptions();
                }
                this.descriptions.add(DtcDescriptions.instance.lookupDescription(lookupCode, "NISSAN"));
            }
        }
        // Publishes directly: the store's lists are replaced by this parser's lists, without the
        // merge syncResults performs.
        EnhancedData dtcStore = this.store;
        dtcStore.codes = this.codes;
        dtcStore.statuses = this.statuses;
        dtcStore.descriptions = this.descriptions;
        return this.codes.size();
    }

    /**
     * Reads up to three codes per line from the token pairs at indexes 1-2, 3-4 and 5-6, with no
     * status and no description. A NO DATA reply is skipped as a whole, and a line shorter than
     * eight characters ends the loop over lines. A new non-P0000 code is appended with an empty
     * status; a repeat is ignored.
     */
    public final void parseFixedCodes(String fullResponse) {
        if (fullResponse.contains("NO DATA")) {
            return;
        }
        String[] split = fullResponse.split("\r");
        logInfo(String.format(Locale.US, "String: %s, %s codes", fullResponse, Integer.valueOf(split.length)));
        for (String line : split) {
            if (line.length() < 8) {
                break;
            }
            int i = 1;
            // i takes 1, 3 and 5, so token 0 of a line is never read as code data. Example: "00 01
            // 33 00 00 C1 05" gives P0133 and U0105, while the 00 00 pair becomes P0000 and is
            // dropped.
            while (i < 6) {
                logInfo(String.format(Locale.US, "item: %s", line));
                String[] tokens = line.split(" ");
                // A line with fewer than 7 tokens is reported and the rest of that line is
                // skipped.
                if (tokens.length > 6) {
                    int firstHex;
                    try {
                        firstHex = Integer.parseInt(tokens[i], 16);
                    } catch (NumberFormatException e) {
                        logError(e.getMessage());
                        firstHex = 0;
                    }
                    int secondHex;
                    try {
                        secondHex = Integer.parseInt(tokens[i + 1], 16);
                    } catch (NumberFormatException e2) {
                        logError(e2.getMessage());
                        secondHex = 0;
                    }
                    int ch = (firstHex >> 6) != 0 ? (firstHex >> 6) != 1 ? (firstHex >> 6) != 2 ? (firstHex >> 6) != 3 ? 32 : 85 : 66 : 67 : 80;
                    char hexDigit = ObdUtils.toHexDigit((firstHex >> 4) & 3);
                    char hexDigit2 = ObdUtils.toHexDigit(firstHex & 15);
                    char hexDigit3 = ObdUtils.toHexDigit(secondHex >> 4);
                    char hexDigit4 = ObdUtils.toHexDigit(secondHex & 15);
                    String format = String.format("%s%s%s%s%s", Character.valueOf((char) ch), Character.valueOf(hexDigit), Character.valueOf(hexDigit2), Character.valueOf(hexDigit3), Character.valueOf(hexDigit4));
                    if (!format.equals("P0000")) {
                        if (!this.codes.contains(format)) {
                            this.codes.add(format);
                            this.statuses.add("");
                        }
                    }
                    i += 2;
                } else {
                    logError("Invalid response length");
                    DeviceConnection deviceConnection = VehicleScanner.connection;
                    StringBuilder sb = new StringBuilder("Invalid String Length Module: ");
                    sb.append(this.store.acronym);
                    sb.append("RequestID: ");
                    sb.append(this.store.requestId);
                    sb.append(" length: ");
                    sb.append(tokens.length);
                    sb.append(" Expected >6, fullResponse: ");
                    sb.append(fullResponse);
                    sb.append(" currently parsing:");
                    sb.append(line);
                    Throwable error = new Throwable(sb.toString());
                    LogDelegate.log(error.getMessage());
                    break;
                }
            }
        }
        // Only the code and status lists are published here; store.descriptions is left as it
        // was.
        EnhancedData dtcStore = this.store;
        dtcStore.codes = this.codes;
        dtcStore.statuses = this.statuses;
        int size = this.codes.size();
    }

    /**
     * Turns the three leading hex tokens of a bitmap reply into fixed fault texts, one per set
     * bit. Bits are checked from bit 80 of the first byte down to bit 01 of the third. A NO DATA
     * reply returns 0. Fewer than three tokens logs the reply and returns 0. A non-hex token
     * counts as 0. The result is the size of descriptions, which includes entries added before
     * this call.
     */
    public final int parseAbsFaultDescriptions(String response) {
        if (response.contains("NO DATA")) {
            return 0;
        }
        logInfo("ABS: Code: " + response);
        logInfo("Code \n: " + response);
        String[] split = response.split(" ");
        if (split.length < 3) {
            DeviceConnection deviceConnection = VehicleScanner.connection;
            StringBuilder sb = new StringBuilder("Invalid String Length Module: ");
            sb.append(this.store.acronym);
            sb.append("RequestID: ");
            sb.append(this.store.requestId);
            sb.append(" length: ");
            sb.append(split.length);
            sb.append(" Expected >3, fullResponse: ");
            sb.append(response);
            Throwable error = new Throwable(sb.toString());
            LogDelegate.log(error.getMessage());
            return 0;
        }
        int i = 0;
        int firstByte;
        try {
            firstByte = Integer.parseInt(split[0], 16);
        } catch (NumberFormatException e) {
            DeviceConnection deviceConnection = VehicleScanner.connection;
            LogDelegate.log(e.getMessage());
            logError(e.getMessage());
            firstByte = 0;
        }
        int secondByte;
        try {
            secondByte = Integer.parseInt(split[1], 16);
        } catch (NumberFormatException e) {
            DeviceConnection deviceConnection = VehicleScanner.connection;
            LogDelegate.log(e.getMessage());
            logError(e.getMessage());
            secondByte = 0;
        }
        int thirdByte;
        try {
            thirdByte = Integer.parseInt(split[2], 16);
        } catch (NumberFormatException e) {
            DeviceConnection deviceConnection = VehicleScanner.connection;
            LogDelegate.log(e.getMessage());
            logError(e.getMessage());
            thirdByte = 0;
        }
        logInfo(String.format("ABS: b0: %s, b1: %s, b2: %s", Integer.valueOf(firstByte), Integer.valueOf(secondByte), Integer.valueOf(thirdByte)));
        // Example: a first byte of 81 adds RR WHEEL SENSOR SIGNAL FAILURE, then LF SENSOR
        // CONTINUITY FAILURE. Second and third bytes of 00 add nothing.
        if ((firstByte & 128) != 0) {
            this.descriptions.add("RR WHEEL SENSOR SIGNAL FAILURE");
        }
        if ((firstByte & 64) != 0) {
            this.descriptions.add("RR SENSOR CONTINUITY FAILURE");
        }
        if ((firstByte & 32) != 0) {
            this.descriptions.add("LR WHEEL SENSOR SIGNAL FAILURE");
        }
        if ((firstByte & 16) != 0) {
            this.descriptions.add("LR SENSOR CONTINUITY FAILURE");
        }
        if ((firstByte & 8) != 0) {
            this.descriptions.add("RF WHEEL SENSOR SIGNAL FAILURE");
        }
        if ((firstByte & 4) != 0) {
            this.descriptions.add("RF SENSOR CONTINUITY FAILURE");
        }
        if ((firstByte & 2) != 0) {
            this.descriptions.add("LF WHEEL SENSOR SIGNAL FAILURE");
        }
        if ((firstByte & 1) != 0) {
            this.descriptions.add("LF SENSOR CONTINUITY FAILURE");
        }
        if ((secondByte & 128) != 0) {
            this.descriptions.add("OVER VOLTAGE");
        }
        if ((secondByte & 64) != 0) {
            this.descriptions.add("BUS SYSTEM COMMUNICATION");
        }
        if ((secondByte & 32) != 0) {
            this.descriptions.add("CLUSTER FAULT");
        }
        if ((secondByte & 16) != 0) {
            this.descriptions.add("UNDER VOLTAGE");
        }
        if ((secondByte & 8) != 0) {
            this.descriptions.add("ABS WARNING LAMP OR G-SWITCH FAILURE");
        }
        if ((secondByte & 4) != 0) {
            this.descriptions.add("ECU INTERNAL FAILURE");
        }
        if ((secondByte & 2) != 0) {
            this.descriptions.add("VALVE POWER FEED FAILURE");
        }
        if ((secondByte & 1) != 0) {
            this.descriptions.add("HYDRAULIC PUMP CIRCUIT FAILURE");
        }
        if ((thirdByte & 128) != 0) {
            this.descriptions.add("MODULE MISMATCH");
        }
        if ((thirdByte & 64) != 0) {
            this.descriptions.add("INCORRECT TONE WHEEL");
        }
        if ((thirdByte & 32) != 0) {
            this.descriptions.add("UNKNOWN 1");
        }
        if ((thirdByte & 16) != 0) {
            this.descriptions.add("UNKNOWN 2");
        }
        if ((thirdByte & 8) != 0) {
            this.descriptions.add("UNKNOWN 3");
        }
        if ((thirdByte & 4) != 0) {
            this.descriptions.add("UNKNOWN 4");
        }
        if ((thirdByte & 2) != 0) {
            this.descriptions.add("BRAKE PRESSURE SWITCH");
        }
        if ((thirdByte & 1) != 0) {
            this.descriptions.add("BRAKE FLUID LEVEL SWITCH");
        }
        // One empty code is appended for each entry in descriptions, counting entries that were
        // there before. After a first call on empty lists, codes and descriptions therefore have
        // equal length. No statuses are added.
        while (true) {
            if (i >= this.descriptions.size()) {
                break;
            }
            this.codes.add("");
            i++;
        }
        logInfo("CODE ARRAY: " + this.codes);
        logInfo("DESCRIPTION ARRAY: " + this.descriptions);
        // Publishes all three lists directly, replacing the store's lists without merging them
        // through syncResults.
        EnhancedData dtcStore = this.store;
        dtcStore.codes = this.codes;
        dtcStore.statuses = this.statuses;
        dtcStore.descriptions = this.descriptions;
        return this.descriptions.size();
    }

    /**
     * Decodes one code per line: code bytes at tokens 1 and 2, a status byte at token 3. Status
     * bits become /-joined flag names, and repeats are merged through addCode. A no-data reply is
     * ignored. Inside the loop, a no-data line, a lone >, a line under eight characters or a line
     * with fewer than four tokens ends the loop, so later lines are not read.
     */
    public final void parseStatusFlags(String response) {
        if (ObdUtils.containsNoData(response)) {
            return;
        }
        for (String line : response.split("\r")) {
            if (ObdUtils.containsNoData(line) || line.equals(">")) {
                break;
            }
            if (line.length() < 8) {
                logError("Invalid String Length Module: " + this.store.acronym + "RequestID: " + this.store.requestId + " length: " + line.length() + " Expected >8, fullResponse: " + response + " currently Parsing:" + line);
                break;
            }
            logInfo(String.format(Locale.US, "item: %s", line));
            String[] split = line.split(" ");
            if (split.length < 4) {
                logError("Invalid String Length Module: " + this.store.acronym + "RequestID: " + this.store.requestId + " length: " + line.length() + " Expected >4, fullResponse: " + response + " currently Parsing:" + line);
                break;
            }
            int highByte;
            try {
                highByte = Integer.parseInt(split[1], 16);
            } catch (NumberFormatException e) {
                LogDelegate.log(e.getMessage());
                highByte = 0;
            }
            int lowByte;
            try {
                lowByte = Integer.parseInt(split[2], 16);
            } catch (NumberFormatException e2) {
                LogDelegate.log(e2.getMessage());
                lowByte = 0;
            }
            int statusByte;
            try {
                statusByte = Integer.parseInt(split[3], 16);
            } catch (NumberFormatException e3) {
                LogDelegate.log(e3.getMessage());
                statusByte = 0;
            }
            ArrayList arrayList = new ArrayList();
            // Bits 80, 40, 10, 08 and 02 add MIL, SINCE POWER, HISTORY, SINCE CLEAR and CURRENT,
            // in that order. Example: 8A gives MIL/SINCE CLEAR/CURRENT and 00 gives an empty
            // status.
            if ((statusByte & 128) != 0) {
                arrayList.add("MIL");
            }
            if ((statusByte & 64) != 0) {
                arrayList.add("SINCE POWER");
            }
            if ((statusByte & 16) != 0) {
                arrayList.add("HISTORY");
            }
            if ((statusByte & 8) != 0) {
                arrayList.add("SINCE CLEAR");
            }
            if ((statusByte & 2) != 0) {
                arrayList.add("CURRENT");
            }
            String join = TextUtils.join("/", arrayList);
            int system = highByte >> 6;
            int ch = system != 0 ? system != 1 ? system != 2 ? system != 3 ? 32 : 85 : 66 : 67 : 80;
            String format = String.format(Locale.US, "%s%s%s%s%s", Character.valueOf((char) ch), Character.valueOf(ObdUtils.toHexDigit((highByte >> 4) & 3)), Character.valueOf(ObdUtils.toHexDigit(highByte & 15)), Character.valueOf(ObdUtils.toHexDigit(lowByte >> 4)), Character.valueOf(ObdUtils.toHexDigit(lowByte & 15)));
            if (!format.equals("P0000")) {
                addCode(format, join, null);
            }
        }
        syncResults();
        int size = this.codes.size();
    }

    /**
     * Decodes a UDS code list, such as the reply readUdsModuleCodes gets for 1902FF, into codes
     * like P0133-1C, where the suffix is the raw failure-type token. It returns the total number
     * of codes after syncing. Empty, OK, no-data and negative replies return 0, as does a first
     * token that is not hex.
     */
    public final int parseUdsCodes(String response) {
        if (isEmptyOrOk(response) || RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", response)) {
            return 0;
        }
        String[] parseResponseLine = ObdResponseParser.parseResponseLine(response);
        int expectedLength;
        try {
            expectedLength = Integer.parseInt(parseResponseLine[0], 16);
        } catch (NumberFormatException unused) {
            logError("Invalid response received for UDS length packet.");
            return 0;
        }
        logInfo("UDS Expected length is: " + expectedLength);
        // Token 0 is taken as a length, capped by the tokens after it, then reduced by 3 and
        // divided by 4 to give the record count. Example: length 0B with 12 tokens gives (min(11,
        // 11) - 3) / 4 = 2 records, read from tokens 4-7 and 8-11.
        int min = (Math.min(expectedLength, parseResponseLine.length - 1) - 3) / 4;
        for (int i = 0; i < min; i++) {
            int offset = i * 4;
            if (parseResponseLine.length < offset + 7) {
                logInfo("Invalid index for UTC code");
                break;
            }
            // Within a record, tokens +4 and +5 are the code bytes, +6 is the failure type kept as
            // text, and +7 is the status byte decoded by udsStatusText.
            int highByte = Integer.parseInt(parseResponseLine[offset + 4], 16);
            int lowByte = Integer.parseInt(parseResponseLine[offset + 5], 16);
            String status = udsStatusText(Integer.valueOf(Integer.parseInt(parseResponseLine[offset + 7], 16)));
            String failureType = parseResponseLine[offset + 6];
            String format = String.format(Locale.US, "%s-%s", ObdUtils.toDtcCode(highByte, lowByte), failureType);
            logInfo("Code Found " + format);
            // contains is used instead of equals because the key carries the failure-type suffix,
            // so a P0000 code with any suffix is dropped.
            if (!format.contains("P0000")) {
                addCode(format, status, null);
            }
        }
        syncResults();
        return this.codes.size();
    }

    /**
     * Sends one command on the active session and returns the reply text. Commands starting with
     * LM get one retry, after an empty command, when the reply contains ?; they leave statusLevel
     * unchanged. Any other reply is classed 1 (null or empty), 2 (NO DATA), 3 (negative) or 4
     * (anything else), and that class may raise statusLevel.
     */
    public final String queryCommand(String command) {
        String response = ((ObdAdapter) getActiveSession()).sendCommand(command).response;
        // In the LM path the reply must not be null, because contains is called on it directly.
        if (command.startsWith("LM")) {
            if (response.contains("?")) {
                ((ObdAdapter) getActiveSession()).sendCommand("");
                response = ((ObdAdapter) getActiveSession()).sendCommand(command).response;
            }
        } else {
            int level = 1;
            if (response != null && response.length() != 0) {
                if (response.contains("NO DATA")) {
                    level = 2;
                } else if (RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", response)
                        && (VinDecoder.getMake(((ObdAdapter) getActiveSession()).lastResponse) == Manufacturer.GM
                        ? response.toUpperCase(Locale.US).startsWith("7F")
                        : VinDecoder.getMake(((ObdAdapter) getActiveSession()).lastResponse) != Manufacturer.BMW || response.split(" ")[1].equals("7F"))) {
                    level = 3;
                } else {
                    level = 4;
                }
            }
            if (ByteSequenceUtils.decrement(level) > ByteSequenceUtils.decrement(this.statusLevel)) {
                this.statusLevel = level;
            }
        }
        return response;
    }

    /**
     * Maps the bits of three hex tokens to numeric fault codes and descriptions from one of three
     * tables, chosen by id 1, 2 or 3; any other id adds nothing. For id 2, several bits map
     * differently when the VIN's model year is below 2002. Each set bit adds a code and a
     * description together, using an empty code where the table has none, and adds no statuses.
     * With append false the store receives this parser's lists; with append true it receives
     * merged copies. The return value is this.codes.size(), not the merged size.
     */
    public final int parseFaultCodes(String fullResponse, int id, boolean append) {
        // getInstance is called with the scanner context before getModelYear. The model year is
        // read even when the reply turns out to be NO DATA.
        VinDecoder.getInstance(VehicleScanner.context);
        int modelYear = VinDecoder.getModelYear(((VehicleInfoAdapter) VehicleScanner.vehicleInfo).getVin());
        if (fullResponse.contains("NO DATA")) {
            return 0;
        }
        String[] split = fullResponse.split(" ");
        if (split.length < 3) {
            StringBuilder sb = new StringBuilder("Invalid String Length Module: ");
            sb.append(this.store.acronym);
            sb.append("RequestID: ");
            sb.append(this.store.requestId);
            sb.append(" length: ");
            sb.append(split.length);
            sb.append(" Expected >3, fullResponse: ");
            sb.append(fullResponse);
            sb.append(" faultCodeId:");
            sb.append(id);
            Throwable error = new Throwable(sb.toString());
            LogDelegate.log(error.getMessage());
            return 0;
        }
        int firstByte;
        try {
            firstByte = Integer.parseInt(split[0], 16);
        } catch (NumberFormatException e) {
            logError(e.getMessage());
            firstByte = 0;
        }
        int secondByte;
        try {
            secondByte = Integer.parseInt(split[1], 16);
        } catch (NumberFormatException e) {
            logError(e.getMessage());
            secondByte = 0;
        }
        int thirdByte = 0;
        try {
            thirdByte = Integer.parseInt(split[2], 16);
        } catch (NumberFormatException e) {
            logError(e.getMessage());
        }
        if (id == 1) {
            // Example for id 1: bytes 80 00 01 add code 36 (Missing Sensor REAR) and code 71 (RAM
            // Incident).
            if ((firstByte & 128) != 0) {
                this.codes.add("36");
                this.descriptions.add("Missing Sensor REAR");
            }
            if ((firstByte & 64) != 0) {
                this.codes.add("32");
                this.descriptions.add("Missing Sensor RR");
            }
            if ((firstByte & 32) != 0) {
                this.codes.add("22");
                this.descriptions.add("Missing Sensor RF");
            }
            if ((firstByte & 16) != 0) {
                this.codes.add("26");
                this.descriptions.add("Missing Sensor LF");
            }
            if ((firstByte & 8) != 0) {
                this.codes.add("35");
                this.descriptions.add("Open Sensor REAR");
            }
            if ((firstByte & 4) != 0) {
                this.codes.add("31");
                this.descriptions.add("Open Sensor RR");
            }
            if ((firstByte & 2) != 0) {
                this.codes.add("21");
                this.descriptions.add("Open Sensor RF");
            }
            if ((firstByte & 1) != 0) {
                this.codes.add("25");
                this.descriptions.add("Open Sensor LF");
            }
            if ((secondByte & 128) != 0) {
                this.codes.add("96");
                this.descriptions.add("Over / Under Voltage");
            }
            if ((secondByte & 64) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 1");
            }
            if ((secondByte & 32) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 2");
            }
            if ((secondByte & 16) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 3");
            }
            if ((secondByte & 8) != 0) {
                this.codes.add("37");
                this.descriptions.add("Erratic Sensor REAR");
            }
            if ((secondByte & 4) != 0) {
                this.codes.add("33");
                this.descriptions.add("Erratic Sensor RR");
            }
            if ((secondByte & 2) != 0) {
                this.codes.add("23");
                this.descriptions.add("Erratic Sensor RF");
            }
            if ((secondByte & 1) != 0) {
                this.codes.add("27");
                this.descriptions.add("Erratic Sensor LF");
            }
            if ((thirdByte & 128) != 0) {
                this.codes.add("78");
                this.descriptions.add("Foundation Brake Incident");
            }
            if ((thirdByte & 64) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 4");
            }
            if ((thirdByte & 32) != 0) {
                this.codes.add("");
                this.descriptions.add("Internal Failure");
            }
            if ((thirdByte & 16) != 0) {
                this.codes.add("66");
                this.descriptions.add("Shorted Relay Circuit");
            }
            if ((thirdByte & 8) != 0) {
                this.codes.add("38");
                this.descriptions.add("Wheel Speed Error");
            }
            if ((thirdByte & 4) != 0) {
                this.codes.add("73");
                this.descriptions.add("Inoperative Watchdog Inhibit");
            }
            if ((thirdByte & 2) != 0) {
                this.codes.add("72");
                this.descriptions.add("ROM Incident");
            }
            if ((thirdByte & 1) != 0) {
                this.codes.add("71");
                this.descriptions.add("RAM Incident");
            }
        }
        if (id == 2) {
            if ((firstByte & 128) != 0) {
                this.codes.add("84");
                this.descriptions.add("Mismatched VIN");
            }
            if ((firstByte & 64) != 0) {
                this.codes.add("83");
                this.descriptions.add("Tire Size Error");
            }
            if ((firstByte & 32) != 0) {
                this.codes.add("82");
                this.descriptions.add("Teeth Count Error");
            }
            if ((firstByte & 16) != 0) {
                this.codes.add("69");
                this.descriptions.add("Excessive Dump");
            }
            if ((firstByte & 8) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 5");
            }
            if ((firstByte & 4) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 6");
            }
            if ((firstByte & 2) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 7");
            }
            if ((firstByte & 1) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 8");
            }
            if ((secondByte & 128) != 0) {
                // The model-year checks move some entries between bits. Example: a second byte of
                // 04 adds 43 Shorted ISO Coil RF for model year 2001 and 47 Shorted ISO Coil LF
                // for 2003.
                if (modelYear < 2002) {
                    this.codes.add("");
                    this.descriptions.add("UNKNOWN 9");
                } else {
                    this.codes.add("43");
                    this.descriptions.add("Shorted ISO Coil RF");
                }
            }
            if ((secondByte & 64) != 0) {
                this.codes.add("54");
                this.descriptions.add("Shorted Dump Coil REAR");
            }
            if ((secondByte & 32) != 0) {
                this.codes.add("53");
                this.descriptions.add("Shorted ISO Coil REAR");
            }
            if ((secondByte & 16) != 0) {
                this.codes.add("44");
                this.descriptions.add("Shorted Dump Coil RF");
            }
            if ((secondByte & 8) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 10");
            }
            if ((secondByte & 4) != 0) {
                if (modelYear < 2002) {
                    this.codes.add("43");
                    this.descriptions.add("Shorted ISO Coil RF");
                } else {
                    this.codes.add("47");
                    this.descriptions.add("Shorted ISO Coil LF");
                }
            }
            if ((secondByte & 2) != 0) {
                this.codes.add("48");
                this.descriptions.add("Shorted Dump Coil  LF");
            }
            if ((secondByte & 1) != 0) {
                if (modelYear < 2002) {
                    this.codes.add("47");
                    this.descriptions.add("Shorted ISO Coil LF");
                } else {
                    this.codes.add("");
                    this.descriptions.add("UNKNOWN 25");
                }
            }
            if ((thirdByte & 128) != 0) {
                if (modelYear < 2002) {
                    this.codes.add("02");
                    this.descriptions.add("Shorted LF Diode");
                } else {
                    this.codes.add("41");
                    this.descriptions.add("Open ISO Coil RF");
                }
            }
            if ((thirdByte & 64) != 0) {
                this.codes.add("52");
                this.descriptions.add("Open Dump Coil REAR");
            }
            if ((thirdByte & 32) != 0) {
                this.codes.add("51");
                this.descriptions.add("Open ISO Coil REAR");
            }
            if ((thirdByte & 16) != 0) {
                this.codes.add("42");
                this.descriptions.add("Open Dump Coil RF");
            }
            if ((thirdByte & 8) != 0) {
                if (modelYear < 2002) {
                    this.codes.add("03");
                    this.descriptions.add("Shorted RF Diode");
                } else {
                    this.codes.add("");
                    this.descriptions.add("UNKNOWN 26");
                }
            }
            if ((thirdByte & 4) != 0) {
                if (modelYear < 2002) {
                    this.codes.add("41");
                    this.descriptions.add("Open ISO Coil RF");
                } else {
                    this.codes.add("45");
                    this.descriptions.add("Open Dump Coil LF");
                }
            }
            if ((thirdByte & 2) != 0) {
                this.codes.add("46");
                this.descriptions.add("Open Dump Coil LF");
            }
            if ((thirdByte & 1) != 0) {
                if (modelYear < 2002) {
                    this.codes.add("45");
                    this.descriptions.add("Open Dump Coil LF");
                } else {
                    this.codes.add("");
                    this.descriptions.add("UNKNOWN 27");
                }
            }
        }
        if (id == 3) {
            if ((firstByte & 128) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 11");
            }
            if ((firstByte & 64) != 0) {
                this.codes.add("63");
                this.descriptions.add("Shuttled Reset Switch");
            }
            if ((firstByte & 32) != 0) {
                this.codes.add("81");
                this.descriptions.add("Stuck Brake Switch");
            }
            if ((firstByte & 16) != 0) {
                this.codes.add("74");
                this.descriptions.add("Sys Ctrl Mode Timeout");
            }
            if ((firstByte & 8) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 12");
            }
            if ((firstByte & 4) != 0) {
                this.codes.add("68");
                this.descriptions.add("Stalled Motor");
            }
            if ((firstByte & 2) != 0) {
                this.codes.add("67");
                this.descriptions.add("Open Motor");
            }
            if ((firstByte & 1) != 0) {
                this.codes.add("65");
                this.descriptions.add("Open Relay");
            }
            if ((secondByte & 128) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 13");
            }
            if ((secondByte & 64) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 14");
            }
            if ((secondByte & 32) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 15");
            }
            if ((secondByte & 16) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 16");
            }
            if ((secondByte & 8) != 0) {
                this.codes.add("93");
                this.descriptions.add("Shorted Sensor REAR");
            }
            if ((secondByte & 4) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 17");
            }
            if ((secondByte & 2) != 0) {
                this.codes.add("91");
                this.descriptions.add("Shorted Sensor RF");
            }
            if ((secondByte & 1) != 0) {
                this.codes.add("90");
                this.descriptions.add("Shorted Sensor L");
            }
            if ((thirdByte & 128) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 18");
            }
            if ((thirdByte & 64) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 19");
            }
            if ((thirdByte & 32) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 20");
            }
            if ((thirdByte & 16) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 21");
            }
            if ((thirdByte & 8) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 22");
            }
            if ((thirdByte & 4) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 23");
            }
            if ((thirdByte & 2) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 24");
            }
            if ((thirdByte & 1) != 0) {
                this.codes.add("");
                this.descriptions.add("UNKNOWN 25");
            }
        }
        // Merging starts from this call's codes and then appends store codes not yet present;
        // descriptions are merged separately in the same way. Each list drops only its own
        // duplicates, so the merged codes and descriptions can differ in length. Example:
        // this.codes [36] and store codes [36, 71] merge to [36, 71].
        if (append) {
            ArrayList mergedCodes = new ArrayList();
            ArrayList mergedDescriptions = new ArrayList();
            EnhancedData dtcStore = this.store;
            if (dtcStore.codes != null) {
                mergedCodes.addAll(this.codes);
            }
            if (dtcStore.descriptions != null) {
                mergedDescriptions.addAll(this.descriptions);
            }
            Iterator it = dtcStore.codes.iterator();
            while (it.hasNext()) {
                String code = (String) it.next();
                if (!mergedCodes.contains(code)) {
                    mergedCodes.add(code);
                }
            }
            Iterator it2 = this.store.descriptions.iterator();
            while (it2.hasNext()) {
                String description = (String) it2.next();
                if (!mergedDescriptions.contains(description)) {
                    mergedDescriptions.add(description);
                }
            }
            EnhancedData dtcStore2 = this.store;
            dtcStore2.codes = mergedCodes;
            dtcStore2.descriptions = mergedDescriptions;
        } else {
            EnhancedData dtcStore3 = this.store;
            dtcStore3.codes = this.codes;
            dtcStore3.descriptions = this.descriptions;
        }
        return this.codes.size();
    }

    /**
     * Folds the store's current codes into this parser's lists through addCode, then points the
     * store's three lists at this parser's lists. Each store code brings the status at the same
     * index (empty when statuses is shorter) and the description at that index only when one
     * exists there. A code already held only has its status flags merged. All three store lists
     * must be non-null. After publishing, store.codes is this.codes, so a later call walks this
     * parser's own list and adds no new codes.
     */
    public final void syncResults() {
        for (int i = 0; i < this.store.codes.size(); i++) {
            addCode(this.store.codes.get(i), this.store.statuses.size() > i ? this.store.statuses.get(i) : "", this.store.descriptions.size() > i ? this.store.descriptions.get(i) : null);
        }
        EnhancedData dtcStore = this.store;
        dtcStore.codes = this.codes;
        dtcStore.statuses = this.statuses;
        dtcStore.descriptions = this.descriptions;
    }

    /**
     * Sends a command up to three times and returns the last reply, which must not be null. NO
     * DATA in any case stops at once. So does a non-empty reply, unless both the 7F pattern and
     * NegativeResponses mark it negative. An empty or confirmed negative reply waits five seconds
     * before the next try, and that wait also follows the third try.
     */
    public final String queryWithLongDelay(String command) {
        String response = "";
        for (int i = 0; i < 3; i++) {
            response = queryCommand(command);
            if (response.toUpperCase(Locale.US).contains("NO DATA")) {
                break;
            } else if (!tokenize(response).isEmpty()) {
                // A retry happens only when both checks say negative. A pattern match that
                // NegativeResponses does not confirm is returned as it is.
                if (!RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", response) || !NegativeResponses.isNegativeResponse(response)) {
                    break;
                }
                ObdUtils.sleepMillis(5000);
            } else {
                ObdUtils.sleepMillis(5000);
            }
        }
        return response;
    }

    /**
     * Addresses a CAN module (header = request id, flow control = response id), then reads the
     * codes it reports with UDS ReadDTCInformation ($19 02, all status bits). True when codes
     * were found.
     */
    protected final boolean readUdsModuleCodes() {
        ObdAdapter adapter = (ObdAdapter) LogUtil.getActiveSession();
        // The header command must be accepted before the flow-control command is sent. A rejection
        // of either returns false without querying the module.
        if (!adapter.isOkResponse(AdapterCommands.getHeaderSetCommand() + this.store.requestId)) {
            return false;
        }
        if (!adapter.isOkResponse(AdapterCommands.getFlowControlCommand() + this.store.responseId)) {
            return false;
        }
        try {
            // Only a RuntimeException from sending or decoding is caught; it is logged and
            // reported as no codes. When parseUdsCodes reaches its end, its count includes codes
            // held from earlier calls.
            return parseUdsCodes(queryWithShortDelay("1902FF")) > 0;
        } catch (RuntimeException e) {
            LogUtil.logException("Error decoding UDS response", e);
            return false;
        }
    }

    /**
     * Addresses a K-line module (header = format byte + request id + F1), then reads its codes
     * with KWP2000 ReadDiagnosticTroubleCodesByStatus ($18 00 FF00). True when codes were found.
     */
    protected final boolean readKwpModuleCodes(String formatByte) {
        // Example: formatByte 81 and requestId 28 give the header-set command followed by 8128F1.
        String header = String.format(Locale.US, "%s%s%sF1", AdapterCommands.getHeaderSetCommand(), formatByte, this.store.requestId);
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(header)) {
            return false;
        }
        try {
            // parseAbsCodes looks for the 58 marker in the reply. As with the UDS read, a positive
            // count can include codes found earlier.
            return parseAbsCodes(queryWithShortDelay("1800FF00")) > 0;
        } catch (RuntimeException e) {
            LogUtil.logException("Error decoding KWP response", e);
            return false;
        }
    }

    /**
     * Same loop as queryWithLongDelay, but with one-second pauses, so at most three seconds are
     * spent waiting.
     */
    public final String queryWithShortDelay(String command) {
        String response = "";
        for (int i = 0; i < 3; i++) {
            response = queryCommand(command);
            if (response.toUpperCase(Locale.US).contains("NO DATA")) {
                break;
            } else if (!tokenize(response).isEmpty()) {
                if (!RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", response) || !NegativeResponses.isNegativeResponse(response)) {
                    break;
                }
                ObdUtils.sleepMillis(1000);
            } else {
                ObdUtils.sleepMillis(1000);
            }
        }
        return response;
    }

    /**
     * Sends a command up to three times while the reply contains NO DATA (upper case only), with
     * no pause between tries, and returns the last reply.
     */
    public final String queryRetryNoData(String command) {
        String response = "";
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                logInfo("Retrying NO_DATA CMD: " + command + " attempt " + i + " of 3");
            }
            response = queryCommand(command);
            if (!response.contains("NO DATA")) {
                break;
            }
        }
        return response;
    }

    /**
     * Picks a fixed token range from a reply and joins it without spaces. The range is chosen by
     * what the command contains, tested in the order 86, 87, 22F100, 3C00. Carriage returns become
     * spaces, and > and ? are removed before splitting. A command containing 86 takes that branch
     * even when the reply is too short; the later tests combine the command check with a length
     * check. An empty string is returned when no range is taken.
     */
    public static String extractPayload(String command, String response) {
        String payload = "";
        ArrayList tokens = new ArrayList(Arrays.asList(response.replace(">", "").replace("\r", " ").replace("?", "").trim().split(" ")));
        if (command.contains("86")) {
            if (tokens.size() > 7) {
                // Example: tokens 7E8 10 0B 5A 86 11 22 33 44 55 give 1122334455, the five tokens
                // after 5A 86.
                int indexOf = tokens.indexOf("5A");
                if (indexOf >= 0 && ((String) tokens.get(indexOf + 1)).equals("86") && tokens.size() >= indexOf + 7) {
                    Iterator it = tokens.subList(indexOf + 2, indexOf + 7).iterator();
                    while (it.hasNext()) {
                        payload = payload + ((String) it.next());
                    }
                }
            }
        } else if (command.contains("87") && tokens.size() > 7) {
            // Positions are fixed here: tokens 1 and 2 must be 5A 87, and tokens 5 and 6 form the
            // payload.
            if (((String) tokens.get(1)).equals("5A") && ((String) tokens.get(2)).equals("87")) {
                Iterator it2 = tokens.subList(5, 7).iterator();
                while (it2.hasNext()) {
                    payload = payload + ((String) it2.next());
                }
            }
        } else if (command.contains("22F100") && tokens.size() >= 8) {
            // Tokens 5-7 for 22F100, and tokens 5-9 for 3C00, are taken without checking their
            // content.
            Iterator it3 = tokens.subList(5, 8).iterator();
            while (it3.hasNext()) {
                payload = payload + ((String) it3.next());
            }
        } else if (command.contains("3C00") && tokens.size() > 10) {
            Iterator it4 = tokens.subList(5, 10).iterator();
            while (it4.hasNext()) {
                payload = payload + ((String) it4.next());
            }
        }
        return payload;
    }

    /**
     * Concatenates the hex parts and returns their value in decimal as text. Example: 01 and 33
     * with no extra give 0133, which is 307; with extra 0A the hex is 01330A, which is 78602. Only
     * the high and low parts are trimmed. A value above 7FFFFFFF throws NumberFormatException.
     */
    public static String hexToDecimalString(String highHex, String lowHex, String extraHex) {
        String hex = (highHex + lowHex).trim();
        if (extraHex != null && !extraHex.isEmpty()) {
            hex = hex + extraHex;
        }
        return Integer.toString(Integer.parseInt(hex, 16));
    }

    /**
     * Names three status bits in a fixed order, joined with /: 80 MIL, 08 CONFIRMED, 04 PENDING.
     * Example: 2F gives CONFIRMED/PENDING, 88 gives MIL/CONFIRMED and 00 gives an empty string.
     */
    public static String udsStatusText(Integer num) {
        logInfo("Getting UDS Status for " + Integer.toHexString(num.intValue()));
        ArrayList arrayList = new ArrayList();
        if ((num.intValue() & 128) != 0) {
            arrayList.add("MIL");
        }
        if ((num.intValue() & 8) != 0) {
            arrayList.add("CONFIRMED");
        }
        if ((num.intValue() & 4) != 0) {
            arrayList.add("PENDING");
        }
        return TextUtils.join("/", arrayList);
    }

    /**
     * Decodes a reply whose marker sits at character 3: E3 means three bytes per code, E2 means
     * two. The text after the marker is split, so split[0] is empty, split[1] is the count and
     * code byte pairs start at index 2; in the E3 form the third byte of each code is not read.
     * Codes are deduplicated and P0000 is dropped before addCode applies the given status.
     */
    public final int parseE2E3Codes(String response, String status) {
        if (response.contains("NO DATA") || response.startsWith("7F")) {
            return 0;
        }
        String trim = response.replace(">", "").trim();
        int indexOf = trim.indexOf("E3");
        int bytesPerCode;
        // E3 is tried first. Either marker counts only at character 3, as in "01 E3 ..."; a marker
        // anywhere else returns 0.
        if (indexOf == 3) {
            bytesPerCode = 3;
        } else {
            indexOf = trim.indexOf("E2");
            if (indexOf != 3) {
                return 0;
            }
            bytesPerCode = 2;
        }
        ArrayList arrayList = new ArrayList();
        String[] split = trim.substring(indexOf + 2).split(" ");
        if (split.length >= bytesPerCode + 2) {
            // Example: "01 E3 02 01 33 20 04 20 60" splits into "", 02, 01, 33, 20, 04, 20, 60,
            // giving min(2, (8 - 2) / 3) = 2 codes, from 01 33 and 04 20.
            int min = Math.min(Integer.parseInt(split[1], 16), (split.length - 2) / bytesPerCode);
            logError("Message bytes do not match expected length");
            for (int i = 0; i < min; i++) {
                int offset = i * bytesPerCode;
                String dtcCode = ObdUtils.toDtcCode(Integer.parseInt(split[offset + 2], 16), Integer.parseInt(split[offset + 3], 16));
                if (!dtcCode.equals("P0000") && !arrayList.contains(dtcCode)) {
                    arrayList.add(dtcCode);
                }
            }
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            addCode((String) it.next(), status, null);
        }
        syncResults();
        return this.codes.size();
    }

    /**
     * Decodes count triples of high byte, low byte and status byte from tokens, which must hold at
     * least count * 3 entries. The code starts as the decimal value of the two bytes. activeStored
     * takes precedence over briefSporadic in choosing how the status byte is read. The final code
     * and description depend on whether the module counts as an engine module and on its protocol.
     */
    public final void addCodesWithStatus(String[] tokens, int count, boolean briefSporadic, boolean activeStored) {
        String status;
        String mappedCode;
        String code;
        // Any one of these marks the engine module: an acronym containing ECM, a description
        // naming the Engine Control Module, or request id 7E0.
        boolean isEngineModule = this.store.acronym.contains("ECM") || this.store.description.contains("Engine Control Module") || this.store.requestId.equals("7E0");
        int i = 0;
        while (i < count) {
            String highHex = tokens[i * 3];
            String lowHex = tokens[(i * 3) + 1];
            String statusHex = tokens[(i * 3) + 2];
            // Example: bytes 01 and 33 give decimal code 307.
            String decimalCode = hexToDecimalString(highHex, lowHex, null);
            if (activeStored) {
                Integer statusValue = Integer.valueOf(Integer.parseInt(statusHex, 16));
                ArrayList statusParts = new ArrayList();
                // activeStored mode: bits 80, 40 and 20 add MIL, ACTIVE and STORED, so E0 gives
                // MIL/ACTIVE/STORED.
                if ((statusValue.intValue() & 128) != 0) {
                    statusParts.add("MIL");
                }
                if ((statusValue.intValue() & 64) != 0) {
                    statusParts.add("ACTIVE");
                }
                if ((statusValue.intValue() & 32) != 0) {
                    statusParts.add("STORED");
                }
                status = TextUtils.join("/", statusParts);
                code = decimalCode;
            } else if (briefSporadic) {
                Integer statusValue = Integer.valueOf(Integer.parseInt(statusHex, 16));
                ArrayList statusParts = new ArrayList();
                if ((statusValue.intValue() & 128) != 0) {
                    statusParts.add("MIL");
                }
                // briefSporadic mode: when 40 and 20 are both set, STATIC replaces BRIEF and
                // SPORADIC. E0 gives MIL/STATIC, 40 gives BRIEF and A0 gives MIL/SPORADIC.
                if ((statusValue.intValue() & 96) == 96) {
                    statusParts.add("STATIC");
                } else {
                    if ((statusValue.intValue() & 64) != 0) {
                        statusParts.add("BRIEF");
                    }
                    if ((statusValue.intValue() & 32) != 0) {
                        statusParts.add("SPORADIC");
                    }
                }
                status = TextUtils.join("/", statusParts);
                code = decimalCode;
            } else {
                Integer statusValue = Integer.valueOf(Integer.parseInt(statusHex, 16));
                ArrayList statusParts = new ArrayList();
                // Default mode ignores individual bits: 00 gives an empty status, 01-7F give
                // STATIC and 80-FF give SPORADIC.
                if (statusValue.intValue() > 0) {
                    if (statusValue.intValue() <= 127) {
                        statusParts.add("STATIC");
                    } else {
                        statusParts.add("SPORADIC");
                    }
                    status = TextUtils.join("/", statusParts);
                    code = decimalCode;
                } else {
                    code = decimalCode;
                    status = "";
                }
            }
            // Engine modules with protocol equal to CAN store the standard DTC form from
            // toDtcCode. All other modules keep the decimal code.
            if (!isEngineModule || !this.store.protocol.equals(ObdProtocolType.CAN)) {
                // Codes stay decimal here. For an engine module not on CAN, a non-null
                // getVagDescription result replaces the code, and a real description gets the
                // decimal code appended in brackets. Other modules keep the decimal code. Empty, 0
                // and P0000 codes are not added.
                String description = ((DtcDescriptions) VehicleScanner.getDefinitions()).fetchDescription(code, null, this.store.acronym, false);
                if (isEngineModule) {
                    mappedCode = ((DtcDescriptions) VehicleScanner.getDefinitions()).getVagDescription(code, this.store.acronym);
                    if (!description.equals("No description available")) {
                        description = description + " (" + code + ")";
                    }
                } else {
                    mappedCode = decimalCode;
                }
                if (mappedCode != null) {
                    code = mappedCode;
                }
                if (code != null && !code.equals("") && !code.equals("0") && !code.toUpperCase(Locale.US).equals("P0000")) {
                    addCode(code, status, description);
                }
            } else {
                // For an engine module on CAN, the stored code is toDtcCode of the two bytes, and
                // the description lookup receives both the decimal code and the converted code.
                String dtcCode = ObdUtils.toDtcCode(Integer.parseInt(highHex, 16), Integer.parseInt(lowHex, 16));
                String description = ((DtcDescriptions) VehicleScanner.getDefinitions()).fetchDescription(code, dtcCode, this.store.acronym, true);
                if (dtcCode != null && !dtcCode.equals("") && !dtcCode.equals("0") && !dtcCode.toUpperCase(Locale.US).equals("P0000")) {
                    addCode(dtcCode, status, description);
                }
            }
            i++;
        }
        syncResults();
    }

    /**
     * Appends a new code with its status, plus its description only when one is given. For a code
     * already present, the description is not used and each non-empty /-separated status part not
     * yet present is appended. Example: existing CURRENT plus HISTORY/MIL becomes
     * CURRENT/HISTORY/MIL, while CURRENT again leaves CURRENT.
     */
    public void addCode(String code, String status, String description) {
        int indexOf = this.codes.indexOf(code);
        if (indexOf == -1) {
            this.codes.add(code);
            this.statuses.add(status);
            if (description != null) {
                this.descriptions.add(description);
            }
        } else {
            // Already known: merge the new status flags into the existing ones
            String existingStatus = (String) this.statuses.get(indexOf);
            ArrayList arrayList = new ArrayList(Arrays.asList(existingStatus.split("/")));
            for (String part : status.split("/")) {
                if (!arrayList.contains(part) && !part.equals("")) {
                    arrayList.add(part);
                }
            }
            status = TextUtils.join("/", arrayList);
            logInfo(String.format(Locale.US, "Combined status is now: %s", status));
            this.statuses.set(indexOf, status);
        }
    }

    /**
     * Names bit 80 as MIL and reads bits 40 and 20 together as a two-bit value: 1 gives NOT
     * PRESENT, 2 INTERMITTENT, 3 PRESENT, and 0 adds nothing. Example: E0 gives MIL/PRESENT, 40
     * gives INTERMITTENT and 20 gives NOT PRESENT.
     */
    public static String describeMonitorStatus(Integer num) {
        ArrayList arrayList = new ArrayList();
        if ((num.intValue() & 128) != 0) {
            arrayList.add("MIL");
        }
        if (((num.intValue() >> 5) & 3) == 1) {
            arrayList.add("NOT PRESENT");
        }
        if (((num.intValue() >> 5) & 3) == 2) {
            arrayList.add("INTERMITTENT");
        }
        if (((num.intValue() >> 5) & 3) == 3) {
            arrayList.add("PRESENT");
        }
        return TextUtils.join("/", arrayList);
    }

    /**
     * Decodes tokens holding a 58 marker, a count and three tokens per code. Each new non-P0000
     * code is appended with a status from describeMonitorStatus, because vehicleMake is set to
     * MERCEDES. A zero count or too few tokens returns false; otherwise the result is whether the
     * code list is non-empty, which counts codes from earlier calls. Nothing is published to the
     * store here.
     */
    public final boolean parseMercedesCodes(String[] tokens) {
        String status;
        Manufacturer vehicleMake = Manufacturer.MERCEDES;
        ArrayList arrayList = new ArrayList(Arrays.asList(tokens));
        // Without a 58 token, indexOf is -1, so tokens[0] is read as the count and data starts at
        // index 1.
        int indexOf = arrayList.indexOf("58");
        int codeCount = Integer.parseInt(tokens[indexOf + 1], 16);
        int start = indexOf + 2;
        if (codeCount == 0) {
            return false;
        }
        int byteCount = codeCount * 3;
        int end = start + byteCount;
        if (tokens.length < end) {
            return false;
        }
        List subList = arrayList.subList(start, end);
        if (subList.size() != byteCount) {
            logError("Invalid response length");
            return false;
        }
        // Example: tokens 58 02 01 33 E0 04 20 20 give a code from 01 33 with MIL/PRESENT and a
        // code from 04 20 with NOT PRESENT.
        for (int i = 0; i + 3 <= subList.size(); i += 3) {
            int highByte = Integer.parseInt((String) subList.get(i), 16);
            int lowByte = Integer.parseInt((String) subList.get(i + 1), 16);
            int statusByte = Integer.parseInt((String) subList.get(i + 2), 16);
            if (vehicleMake.equals(Manufacturer.MERCEDES)) {
                status = describeMonitorStatus(Integer.valueOf(statusByte));
            } else {
                Manufacturer sessionMake = VinDecoder.getMake(((ObdAdapter) getActiveSession()).lastResponse);
                status = "STORED";
                if (sessionMake == Manufacturer.MERCEDES) {
                    if (statusByte != 2) {
                        status = statusByte == 16 ? "CURRENT" : statusByte == 18 ? "STORED/CURRENT" : "";
                    }
                } else {
                    if (statusByte != 32) {
                        status = "";
                    }
                    if (statusByte == 64) {
                        status = "PENDING";
                    }
                    if (statusByte == 96) {
                        status = "ACTIVE";
                    }
                    if (statusByte == 128) {
                        status = "MIL";
                    }
                    if (statusByte == 160) {
                        status = "STORED/MIL";
                    }
                    if (statusByte == 192) {
                        status = "PENDING/MIL";
                    }
                    if (statusByte == 224) {
                        status = "ACTIVE/MIL";
                    }
                }
            }
            String dtcCode = ObdUtils.toDtcCode(highByte, lowByte);
            logInfo(String.format(Locale.US, "CODE %s", dtcCode));
            if (!dtcCode.equals("P0000") && !this.codes.contains(dtcCode)) {
                this.codes.add(dtcCode);
                this.statuses.add(status);
            }
        }
        return this.codes.size() > 0;
    }

    public final String getModuleName() {
        return this.store.acronym;
    }

    /**
     * Splits a reply on whitespace runs after deleting any NO DATA text, dropping empty tokens and
     * any token containing >. Example: "41 0C\r>" gives 41 and 0C. The retry loops use an empty
     * result to detect that nothing usable came back.
     */
    public static ArrayList tokenize(String response) {
        ArrayList arrayList = new ArrayList();
        for (String token : Arrays.asList(response.replace("NO DATA", "").split("\\s+"))) {
            if (!token.isEmpty() && !token.contains(">")) {
                arrayList.add(token);
            }
        }
        return arrayList;
    }

    // Counts the set bits of the value.
    public static int countBits(int n) {
        // Parallel bit count. The first step leaves a count for each pair of bits, the second sums
        // those into four-bit groups, and the multiply by hex 01010101 adds the byte sums into the
        // top byte, which >> 24 reads. The masks are hex 55555555, 33333333 and 0F0F0F0F. Example:
        // 0B (1011) gives pair counts 01 10 = 6, a nibble sum of 2 + 1 = 3, and a result of 3.
        int pairSums = n - ((n >> 1) & 1431655765);
        int nibbleSums = (pairSums & 858993459) + ((pairSums >> 2) & 858993459);
        return (((nibbleSums + (nibbleSums >> 4)) & 252645135) * 16843009) >> 24;
    }
}
