/*
 * Serves MicroProfile Config lookups from a client that is built lazily on the first getValue call
 * for a key without the melvotia prefix. Until that call, or when setup failed, the property map
 * and name set stay empty. initialize builds the client once under a lock, from a classpath YAML
 * file when present and otherwise from the client's own keys read through MicroProfile Config. The
 * volatile flag and field let unlocked readers see the client once setup has finished.
 */
package com.melvotia.client.microprofile;

import com.melvotia.client.MelvoTiaClient;
import com.melvotia.client.MelvoTiaClientConfiguration;
import com.melvotia.client.InvalidClientConfigurationException;
import com.melvotia.client.Logger;
import com.melvotia.client.model.Identification;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.spi.ConfigSource;

/**
 * Eclipse Microprofile ConfigSource implementation
 * that connects to the melvotia Application
 *
 */
public class MelvoTiaConfigSource implements ConfigSource {

    /**
     * Stays null when setup found no usable configuration, even after initialization.
     */
    private volatile MelvoTiaClient configProvider;

    /**
     * Once true, it stays true, so a failed setup is not retried.
     */
    private volatile boolean initialized = false;

    /**
     * Constructor.
     */
    public MelvoTiaConfigSource() {
    }

    // Uses the given client as an already initialized provider.
    MelvoTiaConfigSource(MelvoTiaClient melvoTiaClient) {
        this.configProvider = melvoTiaClient;
        initialized = true;
    }

    @Override
    public Map<String, String> getProperties() {
        // Listing never triggers initialization; only getValue does.
        if (initialized && configProvider != null) {
            return configProvider.getProperties();
        }
        return Collections.emptyMap();
    }

    @Override
    public Set<String> getPropertyNames() {
        if (initialized && configProvider != null) {
            return configProvider.getKeys();
        }
        return Collections.emptySet();
    }

    @Override
    public int getOrdinal() {
        // MicroProfile Config prefers higher ordinals, so these values override sources ranked
        // lower, such as microprofile-config.properties at its default of 100.
        return 200;
    }

    @Override
    public String getValue(String key) {
        // Lookups with this prefix return null at once and never start initialization.
        if (key.startsWith("melvotia")) {
            return null;
        }
        if (!initialized) {
            // Several threads may reach this together; the synchronized recheck in initialize
            // keeps setup to a single run.
            configProvider = initialize();
        }
        if (configProvider != null) {
            return configProvider.getString(key);
        }
        return null;
    }

    @Override
    public String getName() {
        return "MelvoTia";
    }

    private synchronized MelvoTiaClient initialize() {
        if (initialized) {
            return configProvider;
        }
        MelvoTiaClientConfiguration melvoTiaClientConfiguration;
        // A classpath /melvotia.yaml takes precedence over settings from MicroProfile Config.
        if (MelvoTiaConfigSource.class.getResource("/melvotia.yaml") != null) {
            Logger.getLogger(getClass()).info("Initialize MelvoTia from /melvotia.yaml");
            melvoTiaClientConfiguration = MelvoTiaClientConfiguration.fromYaml("/melvotia.yaml");
        }
        else {
            Logger.getLogger(getClass()).info("Initialize MelvoTia from existing configurations");
            melvoTiaClientConfiguration = initializeWithEclipseMicroProfileConfig();
        }

        configProvider = initializeConfigProvider(melvoTiaClientConfiguration);
        // Set after the client field so an unlocked reader that sees true also sees the client or
        // its null result.
        initialized = true;
        return configProvider;
    }

    static MelvoTiaClient initializeConfigProvider(MelvoTiaClientConfiguration melvoTiaClientConfiguration) {
        if (melvoTiaClientConfiguration != null) {
            try {
                // A failed validation becomes a null client plus a warning, not an exception
                // thrown to the config caller.
                melvoTiaClientConfiguration.validate();
                return new MelvoTiaClient(melvoTiaClientConfiguration, Identification.create("EclipseMicroProfileConfig"));
            } catch (InvalidClientConfigurationException e) {
                Logger.getLogger(MelvoTiaConfigSource.class).warn("Incomplete configuration to setup MelvoTia client. " +
                        "No values will be retrieved from MelvoTia. Message: {}", e.getMessage());
                return null;
            }
        }
        else {
            Logger.getLogger(MelvoTiaConfigSource.class).warn("Unable to locate /melvotia.yaml - Skipping");
            return null;
        }
    }

    static MelvoTiaClientConfiguration initializeWithEclipseMicroProfileConfig() {
        Config config = ConfigProvider.getConfig();
        Map<Object,Object> existingConfigs = new HashMap<>();
        // Keys missing from MicroProfile Config are stored with null values rather than left out
        // of the map.
        MelvoTiaClientConfiguration.ALL_CONFIG_KEYS.forEach(k -> existingConfigs.put(k, config.getOptionalValue(k, String.class).orElse(null)));

        return MelvoTiaClientConfiguration.fromMap(existingConfigs);
    }
}
