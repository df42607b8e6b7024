/*
 * Empty marker interface; implementing it adds no members or behavior.
 */
package com.sybedor;

public interface ConnectionEventMarker {
}
