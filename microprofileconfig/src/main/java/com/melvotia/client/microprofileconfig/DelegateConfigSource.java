package com.melvotia.client.microprofileconfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.spi.ConfigSource;

/**
 * Special ConfigSource which takes values from an other config source using a different key
 */
public class DelegateConfigSource implements ConfigSource {
    static final String CONFIG_ORDINAL_KEY = "config_ordinal";

    private static final int DEFAULT_ORDINAL = 500;

    private final Map<String, String> mapping;
    private final int ordinal;

    /**
     * Create ConfigSource using the mapping in /application-delegate-key.properties where the ordinal can be defined with config_ordinal in the properties file
     *
     * If the properties file is not found, the default ordinal of 500 will be set
     */
    public DelegateConfigSource() {
        this("/application-delegate-key.properties");
    }

    /**
     * Create ConfigSource using the mapping in the file, if config_ordinal is contained in the file, it will be used as ordinal,
     * otherwise the default ordinal of 500 will be set
     * @param location Location of file containing delegate-key-mapping
     */
    public DelegateConfigSource(String location) {
        this(extractMap(location));
    }

    /**
     * Create ConfigSource using the passed mapping
     * @param mapping Map containing key mapping, if config_ordinal is contained in the mapping, it will be used as ordinal
     */
    public DelegateConfigSource(Map<String, String> mapping) {
        // Ordinal is read from the unfiltered map, since filtering removes config_ordinal so it is
        // never exposed as a delegated property.
        this.mapping = filterMapping(mapping);
        this.ordinal = getOrdinalOrFallback(mapping);
    }

    private static Map<String, String> extractMap(String location) {
        // Resolved relative to this class; a leading slash means the classpath root, and a missing
        // resource gives null.
        InputStream propertiesStream = DelegateConfigSource.class.getResourceAsStream(location);
        return readPropertyFileAsMap(propertiesStream, location);
    }

    private static Map<String, String> filterMapping(Map<String, String> mapping) {
        Map<String, String> newMapInstance = new HashMap<>(mapping);
        newMapInstance.remove(CONFIG_ORDINAL_KEY);
        return newMapInstance;
    }

    private int getOrdinalOrFallback(Map<String, String> mapping) {
        String configuredValue = mapping.get(CONFIG_ORDINAL_KEY);
        if (configuredValue == null) {
            return DEFAULT_ORDINAL;
        }
        try {
            // A non-numeric config_ordinal such as "high" falls back to 500 instead of failing
            // construction.
            return Integer.parseInt(configuredValue);
        } catch (NumberFormatException exc) {
            return DEFAULT_ORDINAL;
        }
    }

    @Override
    public Map<String, String> getProperties() {
        // Each call re-reads the current Config, so values are resolved at lookup time rather than
        // captured when this source is built.
        final var config = getConfig();
        final var resultMap = new HashMap<String, String>();
        for (var entry : this.mapping.entrySet()) {
            // A mapped key with no value in the delegate config is left out of the result rather
            // than stored as null.
            getValue(config, entry.getValue()).ifPresent(mappedValue -> {
                resultMap.put(entry.getKey(), mappedValue);
            });
        }
        return resultMap;
    }

    @Override
    public Set<String> getPropertyNames() {
        return this.mapping.keySet();
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public String getValue(String key) {
        // Keys outside the mapping, including config_ordinal, return null so other sources can
        // supply them.
        String mappedKey = mapping.get(key);
        if (mappedKey == null) {
            return null;
        }
        final var config = getConfig();
        return getValue(config, mappedKey).orElse(null);
    }

    private Optional<String> getValue(Config config, String mappedKey) {
        return config.getOptionalValue(mappedKey, String.class);
    }

    /**
     * Package-private so a different Config can be supplied by overriding.
     */
    Config getConfig() {
        return ConfigProvider.getConfig();
    }

    @Override
    public String getName() {
        return "ConfigKeyMapping";
    }

    static Map<String, String> readPropertyFileAsMap(InputStream propertiesStream, String location) {
        if (propertiesStream != null) {
            final var newProperties = new Properties();
            try (propertiesStream) {
                newProperties.load(propertiesStream);
                // Properties holds String keys and values when filled by load, so the raw cast
                // yields a String-to-String map.
                return new HashMap<>((Map) newProperties);
            } catch (IOException e) {
                // Nothing to do
            }
        }
        return Collections.emptyMap();
    }
}
