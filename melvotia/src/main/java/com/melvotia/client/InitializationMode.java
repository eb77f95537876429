package com.melvotia.client;

/**
 * When the client fetches the values first: while it is built, in the background once it is built,
 * or on the first read.
 */
public enum InitializationMode {
    EAGER,
    EAGER_ASYNC,
    /**
     * LAZY leaves the first fetch to the first read of a value.
     */
    LAZY
}
