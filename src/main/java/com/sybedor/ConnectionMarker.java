/*
 * An empty marker interface that declares no methods.
 */
package com.sybedor;

public interface ConnectionMarker {
}
