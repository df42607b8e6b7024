/*
 * Declares no members; it serves only as a type to implement.
 */
package com.sybedor;

public interface ScanResultListener {
}
