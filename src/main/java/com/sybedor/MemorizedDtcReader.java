/*
 * Reads present and memorized trouble codes from one module with a fixed sequence of service 31
 * commands. The module's dtcBitKey table decodes each reply's bit fields into codes. readCodes
 * waits 2 s, sends LMIFP and an opening command, queries both code kinds, sends two closing
 * commands, then calls syncResults. It returns true when codes holds any entry.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Locale;

public final class MemorizedDtcReader extends DtcResponseParser {

    public MemorizedDtcReader(EnhancedData store)
    {
        super(store);
    }

    @Override
    public boolean readCodes() {
        ObdUtils.sleepMillis(2000);

        ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse("LMIFP");

        String response = queryCommand("06 31 01 00 00 00 00");
        response = response.replace("\r>", "");

        // With a requestId of 1A this sends "06 31 04 1A 00 00 00" for present codes; the 01
        // variant below asks for memorized ones.
        String queryCmd = String.format(Locale.US, "06 31 04 %s 00 00 00", store.requestId);
        response = queryCommand(queryCmd);
        addDtcsWithStatus(response, "PRESENT");

        queryCmd = String.format(Locale.US, "06 31 04 %s 01 00 00", store.requestId);
        response = queryCommand(queryCmd);
        addDtcsWithStatus(response, "MEMORIZED");

        queryCommand("06 31 02 00 00 00 00");

        queryCommand("01 82");

        syncResults();

        return codes.size() > 0;
    }

    public void addDtcsWithStatus(String resp, String testResult)
    {
        String codes;
        if (resp == null || resp.contains("NO DATA") || RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", resp)) {
            return;
        }

        codes = resp;

        String[] arr = ObdUtils.tokenizeResponse(codes);

        // An empty reply is rejected before any token is indexed.
        if (arr.length == 0 || arr[0].length() == 0)
        {
            LogUtil.logInfo("Invalid message length!!");
            return;
        }

        // The count sits at token 6, and the table row n reads its byte from token n + 6, so row 1
        // uses token 7.
        int num = Integer.parseInt(arr[6], 16);
        if (num == 0)
            return;

        ResponseTable tab = (ResponseTable) store.dataMap.get("dtcBitKey");
        ArrayList<Integer> lineNums = ResponseTable.getRowIndices(tab);

        for (Integer line : lineNums)
        {
            Integer val = Integer.parseInt(arr[line + 6], 16);

            for (int k = 0 ; k < 8; k++)
            {
                // Bit k of the row byte selects table entry (k, row); a value of 0x05 sets bits 0
                // and 2. Entries with an empty code are skipped.
                int set =  (val >> k) & 0x01;
                if (set == 1) {
                    BitInfo bit = tab.getEntry(k, line);
                    if (!bit.code.isEmpty()) {
                        addCode(bit.code, testResult, bit.description);
                    }
                }
            }
        }
    }
}
