/*
 * An unchecked exception carrying only a message; OdometerReader throws it for failed readings.
 */
package com.sybedor;

public class ObdException extends RuntimeException {
    public ObdException(String message) {
        super(message);
    }
}
