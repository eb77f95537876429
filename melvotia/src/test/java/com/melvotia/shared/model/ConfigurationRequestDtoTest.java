/*
 * Reads a request through Jackson with tenantKey left out and checks that the default tenant fills
 * it.
 */
package com.melvotia.shared.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ConfigurationRequestDtoTest {

    @Test
    void requestReadWithoutTenantKeyUsesTheDefaultTenant() throws Exception {
        ConfigurationRequestDto request = new ObjectMapper().readValue(
                "{\"environmentKey\": \"dev\", \"configurations\": [{\"configurationGroupKey\": \"demo\", \"selectionMode\": \"LATEST_RELEASED\"}]}",
                ConfigurationRequestDto.class);

        // validate must accept the request without a tenant key; if it threw, the test would fail
        // before the tenant assertion.
        request.validate();
        assertEquals(ConfigurationRequestDto.DEFAULT_TENANT_KEY, request.getTenantKey());
    }
}
