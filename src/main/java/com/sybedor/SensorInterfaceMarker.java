package com.sybedor;

/**
 * Empty marker interface; implementing it adds no members or behavior.
 */
public interface SensorInterfaceMarker {
}
