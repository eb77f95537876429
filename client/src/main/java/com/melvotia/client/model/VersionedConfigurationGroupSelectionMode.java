/*
 * Choices for picking a versioned configuration group: newest, newest released, or a given version
 * number.
 */
package com.melvotia.client.model;

public enum VersionedConfigurationGroupSelectionMode {
    LATEST,LATEST_RELEASED,VERSION_NUMBER
}
