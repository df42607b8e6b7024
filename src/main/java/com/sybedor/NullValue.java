/*
 * Carries no state; only its toString text is defined.
 */
package com.sybedor;

public final class NullValue {
    @Override // java.lang.Object
    public final String toString() {
        return "null (0)";
    }
}
