package com.sybedor;

/**
 * An OBD mode (value), printed in digits hex digits, and the adapter command that lists the ECUs
 * answering it (prefix).
 */
public final class ModeSpec {
    public final int value;
    public final int digits;
    public final String prefix;

    public ModeSpec(int value, int digits, String prefix) {
        this.value = value;
        this.digits = digits;
        this.prefix = prefix;
    }
}
