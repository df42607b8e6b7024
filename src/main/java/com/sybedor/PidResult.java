package com.sybedor;

/**
 * The value of one mode 01 PID: valid when the reply parsed, available when the vehicle supports it.
 */
public final class PidResult {
    public final int pid;
    public final int value;
    public final MaintenanceUnit unit;
    public final boolean valid;
    public final boolean available;

    public PidResult(int pid, int value, MaintenanceUnit unit, boolean valid, boolean available) {
        this.pid = pid;
        this.value = value;
        this.unit = unit;
        this.valid = valid;
        this.available = available;
    }

    @Override
    public String toString() {
        return "PidResult{pid=" + pid + ", value=" + value + ", unit=" + unit.label + ", valid=" + valid + ", available=" + available + '}';
    }
}
