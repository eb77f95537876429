package com.melvotia.client;

/**
 * The server did not accept the connection or did not answer within the configured timeout.
 */
public class RequestTimedOutException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the cause keeps the underlying failure.
     */
    public RequestTimedOutException(String message, Throwable cause) {
        super(message, cause);
    }
}
