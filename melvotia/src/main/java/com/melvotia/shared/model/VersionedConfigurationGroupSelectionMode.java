/*
 * Three selection modes as plain constants, with no fields or behaviour.
 */
package com.melvotia.shared.model;

public enum VersionedConfigurationGroupSelectionMode {
    LATEST,
    LATEST_RELEASED,
    VERSION_NUMBER
}
