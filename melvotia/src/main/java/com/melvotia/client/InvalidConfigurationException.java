package com.melvotia.client;

/**
 * The server refused the client's request, so the client configuration has to be corrected.
 */
public class InvalidConfigurationException extends RuntimeException {

    /**
     * The client throws this for 3xx and 4xx answers, which are never retried.
     */
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
