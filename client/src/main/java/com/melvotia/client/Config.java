/*
 * Resolves configuration values by key from one shared instance holding two sources: properties
 * loaded from a classpath resource, and a remote client consulted when those properties lack the
 * key. init and setupCustomInstance replace the shared instance, and the static getters read
 * whichever instance is current. Typed getters all go through getValue and differ only in how they
 * handle a missing value.
 */
package com.melvotia.client;

import com.melvotia.client.model.Identification;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static facade over one shared instance: local properties override values fetched through the
 * MelvoTiaClient, and the static getters read whichever instance is current.
 */
public class Config {

    private final static Logger logger = new Logger(Config.class);
    /**
     * Each call to init or setupCustomInstance overwrites this.
     */
    private static Config config;

    private final Properties localConfig = new Properties();
    private final MelvoTiaClient configClient;

    private Config() {
        this("/application.config", "/application.config");
    }

    /**
     * Leaves localConfig empty, so every lookup falls through to the given client.
     */
    private Config(MelvoTiaClient configClient) {
        this.configClient = configClient;
    }

    private Config(String configFileName, String melvoTiaConfigFileName) {
        // A missing resource and a read failure both leave localConfig empty instead of failing
        // construction.
        try (InputStream applicationPropertiesStream = Config.class.getResourceAsStream(configFileName)) {
            if (applicationPropertiesStream != null) {
                localConfig.load(applicationPropertiesStream);
            } else {
                logger.info("No application.properties found. Ignoring");
            }
        } catch (IOException e) {
            logger.info("No application.properties found. Ignoring");
        }

        MelvoTiaClientConfiguration melvoTiaClientConfiguration = MelvoTiaClientConfiguration.fromProperties(melvoTiaConfigFileName);
        this.configClient = new MelvoTiaClient(melvoTiaClientConfiguration, Identification.create("Core"));
    }

    public static Config init(MelvoTiaClient configClient) {
        config = new Config(configClient);
        return config;
    }

    public static Config setupCustomInstance(String configFileName, String melvoTiaConfigFileName) {
        config = new Config(configFileName, melvoTiaConfigFileName);
        return config;
    }

    private String getLocalValue(String key) {
        return localConfig.getProperty(key);
    }

    private String getRemoteValue(String key) {
        return configClient.getString(key);
    }

    /**
     * Builds the default instance on first static access when neither init nor setupCustomInstance
     * has run.
     */
    private static Config getInstance() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    // Local values take precedence over remote ones
    private String getValue(String key) {
        String localValue = getLocalValue(key);
        // A key present locally is returned whatever its value, and the client is not queried for
        // it.
        if (localValue != null) {
            return localValue;
        }
        return getRemoteValue(key);
    }

    public static String getString(String key) {
        String value = getInstance().getValue(key);
        // A key missing from both sources is an error here; the fallback and Optional overloads
        // tolerate absence instead.
        if (value == null) {
            throw new IllegalStateException("Configuration for key '" + key + "' does not exist");
        }
        return value;
    }

    public static String getString(String key, String fallback) {
        String value = getInstance().getValue(key);
        return value == null ? fallback : value;
    }

    public static Optional<String> getOptionalString(String key) {
        return Optional.ofNullable(getInstance().getValue(key));
    }

    public static Long getLong(String key) {
        // Long.valueOf throws NumberFormatException for non-numeric text: "42" yields 42, but
        // "4.2" throws.
        return Long.valueOf(getString(key));
    }

    public static Long getLong(String key, Long fallback) {
        String value = getInstance().getValue(key);
        return value == null ? fallback : Long.valueOf(value);
    }

    public static Optional<Long> getOptionalLong(String key) {
        String value = getInstance().getValue(key);
        return Optional.ofNullable(value).map(Long::valueOf);
    }

    public static Boolean getBoolean(String key) {
        // Boolean.valueOf is true only for "true" in any case, so "TRUE" yields true while "yes"
        // or "1" yields false.
        return Boolean.valueOf(getString(key));
    }

    public static boolean getBoolean(String key, boolean fallback) {
        String value = getInstance().getValue(key);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    public static Optional<Boolean> getOptionalBoolean(String key) {
        String value = getInstance().getValue(key);
        return Optional.ofNullable(value).map(Boolean::valueOf);
    }

    /**
     * This is an instance method, so it is reached through the value that init or
     * setupCustomInstance returns. The TreeSet sorts the keys and keeps a single entry for a key
     * defined in both sources.
     */
    public Set<String> getKeys() {
        Set<String> allKeys = new TreeSet<>();
        localConfig.keySet().forEach((entry) -> {
            allKeys.add(String.valueOf(entry));
        });
        allKeys.addAll(configClient.getKeys());
        return allKeys;
    }
}
