/*
 * Unchecked exception that carries only a message and cannot be subclassed.
 */
package com.sybedor;

public final class InternalRuntimeException extends RuntimeException {
    public InternalRuntimeException(String message) {
        super(message);
    }
}
