package com.sybedor;

/**
 * The two pin settings a BMW ISO (K-line) module pass is read on.
 */
public abstract class BmwIsoPins {
    public static final int[] pinValues = {7, 8};
}
