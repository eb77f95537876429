package com.melvotia.client;

import java.util.Set;

/**
 * Is told which keys changed or disappeared with a refresh.
 */
public interface KeyUpdateListener {

    /**
     * The set is unmodifiable and never holds keys that are new in the refresh.
     */
    void onUpdatedKeys(Set<String> updatedKeys);
}
