package com.sybedor.api.external.scanning;

/**
 * One trouble code a module reported in a scan: the code (e.g. "P0300"), its description and its
 * status (e.g. "Confirmed", "Pending").
 */
public class LVMTroubleCode {
    private final String code;
    private final String description;
    private final String status;

    public LVMTroubleCode(String code, String description, String status) {
        this.code = code;
        this.description = description;
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return code + " " + status + " " + description;
    }
}
