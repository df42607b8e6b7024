/*
 * copyPrefix returns the first i values of the fixed sequence 1 to 8; decrement throws
 * NullPointerException on 0.
 */
package com.sybedor;

public abstract class ByteSequenceUtils {
    public static final int[] SEQUENCE = {1, 2, 3, 4, 5, 6, 7, 8};

    public static int[] copyPrefix(int i) {
        int[] copy = new int[i];
        System.arraycopy(SEQUENCE, 0, copy, 0, i);
        return copy;
    }

    public static int decrement(int index) {
        if (index == 0) throw null;
        return index - 1;
    }
}
