/*
 * Declares one public static, untyped HashMap that any code can share.
 */
package com.sybedor;

import java.util.HashMap;

public abstract class LookupTables {

    public static HashMap cache;
}
