/*
 * Unchecked exception with no fields, message or constructors of its own.
 */
package com.sybedor;

public final class RetrievalException extends RuntimeException {
}
