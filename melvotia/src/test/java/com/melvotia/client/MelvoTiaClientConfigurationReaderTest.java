/*
 * Feeds small properties, YAML and map inputs through the configuration readers and checks the
 * resulting client settings, request fields and ordered group keys. It also checks the messages
 * validate gives for a broken setting. groupKeys reduces a configuration to its entries' group
 * keys in order, which lets the tests see both key sources merged.
 */
package com.melvotia.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvotia.shared.exceptions.ConfigServerIllegalArgumentException;
import com.melvotia.shared.model.ConfigurationEntryRequestDto;
import com.melvotia.shared.model.ConfigurationRequestDto;
import com.melvotia.shared.model.IllegalConfigurationException;
import com.melvotia.shared.model.VersionedConfigurationGroupSelectionMode;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MelvoTiaClientConfigurationReaderTest {

    /**
     * The text is encoded as UTF-8 bytes so the readers receive it exactly as written.
     */
    private static ByteArrayInputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(UTF_8));
    }

    private static List<String> groupKeys(MelvoTiaClientConfiguration configuration) {
        return configuration.getRequestConfiguration().getConfigurations().stream()
                .map(ConfigurationEntryRequestDto::getConfigurationGroupKey).toList();
    }

    @Test
    void readsProperties() {
        // Only some keys are set; readTimeout is left out to show that an absent key keeps the
        // builder default.
        MelvoTiaClientConfiguration configuration = MelvoTiaClientConfiguration.fromProperties(text(
                "melvotia.client.serverUrl=http://localhost:8090\n"
                        + "melvotia.client.apiKey=demo-api-key\n"
                        + "melvotia.client.refreshMode=MANUAL\n"
                        + "melvotia.client.maxRetries=5\n"
                        + "melvotia.client.disabled=true\n"
                        + "melvotia.client.tenantKey=acme\n"
                        + "melvotia.client.dateTime=2026-12-01T10:15:30\n"
                        + "melvotia.client.configurationGroupKeys=demo, colors\n"));

        assertEquals("http://localhost:8090", configuration.getServerUrl());
        assertEquals("demo-api-key", configuration.getApiKey());
        assertEquals(RefreshMode.MANUAL, configuration.getRefreshMode());
        assertEquals(5, configuration.getMaxRetries());
        assertTrue(configuration.isDisabled());
        assertEquals(MelvoTiaClientConfiguration.DEFAULT_READ_TIMEOUT, configuration.getReadTimeout());
        assertEquals("acme", configuration.getRequestConfiguration().getTenantKey());
        assertEquals(LocalDateTime.of(2026, 12, 1, 10, 15, 30), configuration.getRequestConfiguration().getDateTime());
        // "demo, colors" is split at the comma and each piece is trimmed, so the space before
        // colors does not end up in the key.
        assertEquals(List.of("demo", "colors"), groupKeys(configuration));
    }

    @Test
    void joinsNestedYamlIntoDottedKeys() {
        // The values sit under melvotia: client:, which flattening turns into the same dotted keys
        // the properties test uses.
        MelvoTiaClientConfiguration configuration = MelvoTiaClientConfiguration.fromYaml(text(
                "melvotia:\n"
                        + "  client:\n"
                        + "    serverUrl: http://localhost:8090\n"
                        + "    initializationMode: LAZY\n"
                        + "    refreshCycle: 2000\n"
                        + "    environmentKey: dev\n"
                        + "    dateTime: 2026-12-01T10:15:30\n"
                        + "    configurationGroupKeys: [demo]\n"
                        + "    configurations:\n"
                        + "      - configurationGroupKey: colors\n"
                        + "        configurationGroupVersionNumber: 2\n"
                        + "        selectionMode: VERSION_NUMBER\n"));

        assertEquals("http://localhost:8090", configuration.getServerUrl());
        assertEquals(InitializationMode.LAZY, configuration.getInitializationMode());
        assertEquals(2000, configuration.getRefreshCycle());
        ConfigurationRequestDto request = configuration.getRequestConfiguration();
        assertEquals("dev", request.getEnvironmentKey());
        assertEquals(ConfigurationRequestDto.DEFAULT_TENANT_KEY, request.getTenantKey());
        // Unquoted, the timestamp arrives from YAML as a Date, and this assertion shows that
        // converting it at UTC restores the written wall-clock time.
        assertEquals(LocalDateTime.of(2026, 12, 1, 10, 15, 30), request.getDateTime());
        // The entry from configurationGroupKeys comes first and the configurations entry second,
        // which is why colors is read at index 1 below.
        assertEquals(List.of("demo", "colors"), groupKeys(configuration));
        ConfigurationEntryRequestDto colors = request.getConfigurations().get(1);
        assertEquals(2, colors.getConfigurationGroupVersionNumber());
        assertEquals(VersionedConfigurationGroupSelectionMode.VERSION_NUMBER, colors.getSelectionMode());
    }

    @Test
    void nullValuesOfAMapKeepTheDefaults() {
        Map<Object, Object> values = new HashMap<>();
        values.put(MelvoTiaClientConfiguration.MELVOTIA_CLIENT_SERVERURL, "http://localhost:8090");
        // Keys with null values are present in the map but are skipped like absent ones. So the
        // refresh cycle, tenant key and initialization mode stay at their defaults, and the null
        // group keys give an empty list.
        values.put(MelvoTiaClientConfiguration.MELVOTIA_CLIENT_REFRESHCYCLE, null);
        values.put(MelvoTiaClientConfiguration.MELVOTIA_CLIENT_TENANTKEY, null);
        values.put(MelvoTiaClientConfiguration.MELVOTIA_CLIENT_CONFIGURATIONGROUPKEYS, null);

        MelvoTiaClientConfiguration configuration = MelvoTiaClientConfiguration.fromMap(values);

        assertEquals(MelvoTiaClientConfiguration.DEFAULT_REFRESH_CYCLE, configuration.getRefreshCycle());
        assertEquals(MelvoTiaClientConfiguration.DEFAULT_INITIALIZATION_MODE, configuration.getInitializationMode());
        assertEquals(ConfigurationRequestDto.DEFAULT_TENANT_KEY, configuration.getRequestConfiguration().getTenantKey());
        assertTrue(configuration.getRequestConfiguration().getConfigurations().isEmpty());
    }

    @Test
    void validateStopsAtTheFirstMissingSetting() {
        // A minimal complete set of settings; each case below breaks exactly one of them by a text
        // replacement.
        String complete = "melvotia.client.serverUrl=http://localhost:8090\n"
                + "melvotia.client.apiKey=demo-api-key\n"
                + "melvotia.client.configurationGroupKeys=demo\n";
        MelvoTiaClientConfiguration.fromProperties(text(complete)).validate();

        // Swapping http for ftp keeps a serverUrl value, but validate rejects it with this
        // message.
        assertEquals("serverUrl not well defined", assertThrows(IllegalConfigurationException.class,
                () -> MelvoTiaClientConfiguration.fromProperties(text(complete.replace("serverUrl=http", "serverUrl=ftp"))).validate()).getMessage());
        // Renaming the apiKey key to other removes the API key, since the reader ignores keys it
        // does not know.
        assertEquals("apiKey not defined", assertThrows(IllegalConfigurationException.class,
                () -> MelvoTiaClientConfiguration.fromProperties(text(complete.replace("apiKey", "other"))).validate()).getMessage());
        // Without group keys, validate fails with a different exception type than in the other two
        // cases.
        assertThrows(ConfigServerIllegalArgumentException.class,
                () -> MelvoTiaClientConfiguration.fromProperties(text(complete.replace("configurationGroupKeys", "other"))).validate());
    }
}
