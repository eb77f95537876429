package com.melvotia.shared.model;

/**
 * A client or request configuration misses a setting or holds one that is not valid.
 */
public class IllegalConfigurationException extends RuntimeException {

    /**
     * Unchecked; the configuration reader test expects it for a non-http serverUrl or a missing
     * apiKey.
     */
    public IllegalConfigurationException(String message) {
        super(message);
    }
}
