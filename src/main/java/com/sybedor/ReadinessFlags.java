/*
 * Holds the MIL-on and readiness flags, both false until a reader sets them.
 */
package com.sybedor;

public final class ReadinessFlags {
    public boolean milOn;
    public boolean ready;

    public ReadinessFlags() {
        this.milOn = false;
        this.ready = false;
    }
}
