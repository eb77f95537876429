/*
 * Unchecked exception that wraps a message and, optionally, an underlying cause.
 */
package com.melvotia.client;

public class MelvoTiaTechnicalException extends RuntimeException {
    public MelvoTiaTechnicalException(String message) {
        super(message);
    }

    public MelvoTiaTechnicalException(String message, Throwable cause) {
        super(message, cause);
    }
}
