/*
 * Holds a global debug flag that gates extra logging; it defaults to false.
 */
package com.ralderix.vinscanner;

public class Constants {
    public static boolean DEBUG;
}
