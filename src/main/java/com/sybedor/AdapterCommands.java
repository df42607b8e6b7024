/*
 * Supplies the command strings sent to the adapter. Each getter picks an AT-prefixed or an
 * LM-prefixed form from one shared static flag, so callers never hard-code a prefix.
 */
package com.sybedor;

/**
 * Centralized prefix selection for adapter commands.
 */
public abstract class AdapterCommands {
    /**
     * Shared by every caller in the process. While it is true, getProtocolCommand gives ATSP6;
     * otherwise it gives LMSP6.
     */
    public static boolean useAtPrefix = true;

    public static String getMonitorCommand() {
        return useAtPrefix ? "ATCM" : "LMCM";
    }

    public static String getEchoOffCommand() {
        return useAtPrefix ? "ATH0" : "LMH0";
    }

    public static String getEchoOnCommand() {
        return useAtPrefix ? "ATH1" : "LMH1";
    }

    public static String getInterfaceFormatCommand() {
        return useAtPrefix ? "ATIF0" : "LMIF0";
    }

    public static String getHeadersOffCommand() {
        return useAtPrefix ? "ATX0" : "LMX0";
    }

    public static String getHeadersOnCommand() {
        return useAtPrefix ? "ATX1" : "LMX1";
    }

    public static String getFlowControlCommand() {
        return useAtPrefix ? "ATCF" : "LMCF";
    }

    public static String getHeaderSetCommand() {
        return useAtPrefix ? "ATSH" : "LMSH";
    }

    public static String getProtocolCommand() {
        return useAtPrefix ? "ATSP6" : "LMSP6";
    }

    public static String getSlowInitCommand() {
        return useAtPrefix ? "ATSI" : "LMSI";
    }

    /**
     * One-way switch: nothing in this class sets the flag back to true, so after this call every
     * getter returns the LM form.
     */
    public static void switchToLmPrefix() {
        useAtPrefix = false;
    }
}
