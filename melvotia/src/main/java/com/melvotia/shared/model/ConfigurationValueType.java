/*
 * Enumerates configuration value types, with STRING as the only constant.
 */
package com.melvotia.shared.model;

public enum ConfigurationValueType {
    STRING
}
