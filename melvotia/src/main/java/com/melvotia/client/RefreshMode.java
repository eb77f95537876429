package com.melvotia.client;

/**
 * When the client fetches the values again: by a timer, on a read after the refresh cycle, only on
 * forcedRefresh, or never.
 */
public enum RefreshMode {
    TIMER,
    /**
     * LAZY refetches on a read only once the refresh cycle has passed since the last fetch.
     */
    LAZY,
    MANUAL,
    NEVER
}
