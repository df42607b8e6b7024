/*
 * Mutable holder of four strings, each starting empty rather than null.
 */
package com.sybedor;

public final class StringQuad {
    public String first = "";
    public String second = "";
    public String third = "";
    public String fourth = "";
}
