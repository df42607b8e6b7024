package com.sybedor;

/**
 * VW session state: set when a module scan ends so the next VW scan starts its session anew.
 */
public abstract class VagSession {
    public static boolean resetPending;
}
