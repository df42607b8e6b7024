/*
 * Exposes the library version string as a public constant.
 */
package com.syledex;

public final class SyledexVersion {
    public static final String VERSION = "1.3.1";
}
