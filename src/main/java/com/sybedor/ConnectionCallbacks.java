/*
 * Empty interface: it declares no methods and requires nothing of implementers.
 */
package com.sybedor;

public interface ConnectionCallbacks {
}
