package com.melvotia.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Utility class to be used as follows:
 *
 * <pre><code>
 * Config.getString("dialog.size.width");
 * </code></pre>
 *
 * The configuration is read in the following order: <ol> <li>Local
 * configuration file; <li>MelvoTia server; </ol>
 */
public class Config {
    private static final Logger logger = new Logger(Config.class);

    private static Config config;

    private final Properties localConfig = new Properties();

    private final MelvoTiaClient configClient;

    public Config() {
        // The same resource path serves both as the local property file and as the source of the
        // server client settings.
        this("/application.config", "/application.config");
    }

    public Config(String configFileName, String melvoTiaConfigFileName) {
        try (InputStream applicationPropertiesStream = Config.class.getResourceAsStream(configFileName)) {
            // getResourceAsStream gives null for a missing resource. That case is only logged, and
            // the instance then works with an empty local set.
            if (applicationPropertiesStream != null) {
                localConfig.load(applicationPropertiesStream);
            } else {
                logger.info("No application.properties found. Ignoring");
            }
        } catch (IOException ioException) {
            logger.info("No application.properties found. Ignoring");
        }

        // The server client is built even when no local file was found, so keys can still come
        // from the server alone.
        MelvoTiaClientConfiguration melvoTiaClientConfiguration = MelvoTiaClientConfiguration.fromProperties(melvoTiaConfigFileName);
        configClient = new MelvoTiaClient(melvoTiaClientConfiguration);
    }

    public static Config setupCustomInstance(String configFileName, String melvoTiaConfigFileName) {
        // Replaces the shared instance that all static getters use, so later calls read from the
        // new files.
        config = new Config(configFileName, melvoTiaConfigFileName);
        return config;
    }

    /**
     * Tries to retrieve the key from the local configuration.
     *
     * @param key the key to be retrieved
     * @return the properties value, can be null
     */
    private String getLocalValue(String key) {
        return localConfig.getProperty(key);
    }

    private String getRemoteValue(String key) {
        return configClient.getString(key);
    }

    /**
     * Builds the default instance on first use. Any later setupCustomInstance call replaces it.
     */
    private static Config getInstance() {
        if (config == null) {
            config = new Config();
        }

        return config;
    }

    private String getValue(String key) {
        // Local entries win over the server: the server is asked only when the local file lacks
        // the key.
        String localValue = getLocalValue(key);
        if (localValue != null) {
            return localValue;
        }

        return getRemoteValue(key);
    }

    /**
     * Gets properties as String for the given key.
     *
     * @param key the key to lookup within the base property set.
     * @return the value found in the property set.
     * @throws IllegalStateException when key does not exist
     */
    public static String getString(String key) {
        String value = getInstance().getValue(key);
        if (value == null) {
            throw new IllegalStateException("Configuration for key '" + key + "' does not exist");
        }

        return value;
    }

    public static Optional<String> getOptionalString(String key) {
        return Optional.ofNullable(getInstance().getValue(key));
    }

    /**
     * Gets properties as String with the given key or the passed default value.
     * If the key is not in the properties, the passed default value is
     * returned.
     *
     * @param key          the key used to read the value from the property set.
     * @param defaultValue to use if the key is not found in the properties.
     * @return the value found or the default.
     */
    public static String getString(String key, String defaultValue) {
        String value = getInstance().getValue(key);
        return (value == null) ? defaultValue : value;
    }

    /**
     * Gets properties as Long for the given key.
     *
     * @param key the key to lookup within the base property set.
     * @return the value found in the property set.
     * @throws IllegalStateException when key does not exist
     * @throws NumberFormatException when value is not a long
     */
    public static Long getLong(String key) {
        // Throws IllegalStateException for a missing key before parsing is tried. A value like
        // "12.5" throws NumberFormatException.
        return Long.valueOf(Config.getString(key));
    }

    public static Optional<Long> getOptionalLong(String key) {
        String value = getInstance().getValue(key);
        // A missing key gives an empty Optional, but a present non-numeric value still throws
        // NumberFormatException.
        return Optional.ofNullable(value).map(Long::valueOf);
    }

    /**
     * Gets properties as Long for the given key. If the key is not in the
     * properties, the passed default value is returned
     *
     * @param key          the key used to read the value from the property set.
     * @param defaultValue to use if the key is not found in the properties.
     * @return the value found or the default.
     * @throws NumberFormatException when value is not a long
     */
    public static Long getLong(String key, Long defaultValue) {
        String value = getInstance().getValue(key);
        return (value == null) ? defaultValue : Long.valueOf(value);
    }

    /**
     * Gets properties as Boolean for the given key.
     *
     * @param key the key to lookup within the base property set.
     * @return the value found in the property set.
     * @throws IllegalStateException when key does not exist
     */
    public static Boolean getBoolean(String key) {
        // Boolean.valueOf yields true only for "true" in any case. Any other present value, such
        // as "yes" or "1", yields false.
        return Boolean.valueOf(Config.getString(key));
    }

    public static Optional<Boolean> getOptionalBoolean(String key) {
        String value = getInstance().getValue(key);
        return Optional.ofNullable(value).map(Boolean::valueOf);
    }

    /**
     * Gets properties as Boolean for the given key. If the key is not in the
     * properties, the passed default value is returned
     *
     * @param key          the key used to read the value from the property set.
     * @param defaultValue to use if the key is not found in the properties.
     * @return the value found or the default.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getInstance().getValue(key);
        return (value == null) ? defaultValue : Boolean.valueOf(value);
    }

    /**
     * The sorted set merges keys found both locally and on the server, so each key appears once in
     * alphabetical order.
     */
    public Set<String> getKeys() {
        Set<String> allKeys = new TreeSet<>();
        localConfig.keySet().forEach(entry -> allKeys.add(String.valueOf(entry)));
        allKeys.addAll(configClient.getKeys());
        return allKeys;
    }
}
