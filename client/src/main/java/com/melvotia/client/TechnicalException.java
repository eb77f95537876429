/*
 * Unchecked exception carrying a message and the underlying cause it wraps.
 */
package com.melvotia.client;

public class TechnicalException extends RuntimeException {

    public TechnicalException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
