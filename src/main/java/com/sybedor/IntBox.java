package com.sybedor;

/**
 * Reference object to wrap an integer value
 */
public final class IntBox {

    /**
     * Integer object
     */
    public int value;
}
