/*
 * Holds tenant key, configuration group key and version text; declares no methods.
 */
package com.melvotia.shared.model;

public class ConfigurationGroupTo {

    private String tenantKey;
    private String configurationGroupKey;
    private String version;

}
