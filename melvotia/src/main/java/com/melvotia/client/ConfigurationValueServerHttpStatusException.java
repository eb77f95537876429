package com.melvotia.client;

/**
 * The server answered with a status code outside 2xx.
 */
public class ConfigurationValueServerHttpStatusException extends RuntimeException {

    /**
     * Callers read the code to choose: 5xx ends a refresh without retry, lower codes throw.
     */
    private final int statusCode;

    public ConfigurationValueServerHttpStatusException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
