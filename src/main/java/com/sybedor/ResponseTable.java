/*
 * Holds BitInfo entries keyed by row × 8 + column, so columns run from 0 to 7; row 3, column 5 is
 * key 29. A missing entry yields an empty BitInfo. getRowIndices recovers each distinct row from
 * the keys, in the map's iteration order.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class ResponseTable {
    public final HashMap entries = new HashMap();

    public final BitInfo getEntry(int column, int row) {
        BitInfo entry = (BitInfo) this.entries.get(Integer.valueOf((row * 8) + column));
        if (entry == null) {
            return new BitInfo("", "", "");
        }
        return entry;
    }

    public static ArrayList getRowIndices(ResponseTable responseTable) {
        ArrayList<Integer> rows = new ArrayList<>();
        for (Integer key : (Set<Integer>) responseTable.entries.keySet()) {
            int keyValue = key.intValue();
            int column = keyValue & 7;
            int row = (key.intValue() - column) / 8;
            if (!rows.contains(Integer.valueOf(row))) {
                rows.add(Integer.valueOf(row));
            }
        }
        return rows;
    }
}
