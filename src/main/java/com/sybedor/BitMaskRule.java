package com.sybedor;

/**
 * Reports code when the byte of the given group, masked with mask, equals expected.
 */
public final class BitMaskRule {
    public final int group;
    public final int mask;
    public final int expected;
    public final String code;

    public BitMaskRule(int group, int mask, int expected, String code) {
        this.group = group;
        this.mask = mask;
        this.expected = expected;
        this.code = code;
    }
}
