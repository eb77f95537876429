/*
 * Holds one configuration request: a tenant, an optional environment, a context, a version and a
 * timestamp, plus a list of configuration entries. Lombok generates the accessors, equals,
 * hashCode, toString, a builder and an all-args constructor. validate checks the request's own
 * fields in a fixed order. It then asks each entry to validate itself, passing the entry's
 * position.
 */
package com.melvotia.shared.model;

import com.melvotia.shared.exceptions.ConfigServerIllegalArgumentException;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class ConfigurationRequestDto {
    public static String DEFAULT_TENANT_KEY = "default";

    @Builder.Default
    private String tenantKey = DEFAULT_TENANT_KEY;
    private String environmentKey;
    private String context;

    private String version;
    private LocalDateTime dateTime;

    @Builder.Default
    private List<ConfigurationEntryRequestDto> configurations = new LinkedList<>();

    /**
     * The builder's defaults do not apply on this path, so this constructor sets the tenant and
     * the list itself.
     */
    public ConfigurationRequestDto() {
        this.tenantKey = DEFAULT_TENANT_KEY;
        this.configurations = new LinkedList<>();
    }

    public void validate() {
        if (tenantKey == null) {
            throw new IllegalConfigurationException("tenantKey should never be null");
        } else if (environmentKey != null && environmentKey.trim().length() == 0) {
            throw new ConfigServerIllegalArgumentException("environment should either be null or have a value (length > 0)", "validation.external.configurationrequest.missingenvironment");
        } else if (configurations == null || configurations.size() == 0) {
            throw new ConfigServerIllegalArgumentException("configurations should have at least one element", "validation.external.configurationrequest.missingconfiguration");
        }

        // Each entry receives its zero-based position, so the third entry is validated with 2.
        int i = 0;
        for (ConfigurationEntryRequestDto configurationGroup : configurations) {
            configurationGroup.validate(i++);
        }
    }
}
