/*
 * Marker interface without methods; implementing it adds no behaviour.
 */
package com.sybedor;

public interface RepairResponseTarget
{
}
