/*
 * Exposes a MelvoTiaClient as a MicroProfile Config source, delegating every lookup (all
 * properties, key names, single values and the source name) to the wrapped client.
 */
package com.melvotia.client.microprofile;

import com.melvotia.client.MelvoTiaClient;

import java.util.Map;
import java.util.Set;

import org.eclipse.microprofile.config.spi.ConfigSource;

public class ConfigClientConfigSource implements ConfigSource {

    private final MelvoTiaClient configProvider;

    public ConfigClientConfigSource(MelvoTiaClient configProvider) {
        this.configProvider = configProvider;
    }

    @Override
    public Map<String, String> getProperties() {
        return configProvider.getProperties();
    }

    @Override
    public Set<String> getPropertyNames() {
        return configProvider.getKeys();
    }

    @Override
    public int getOrdinal() {
        // Config sources with higher ordinals win, so 200 ranks above the default properties file
        // (100) but below environment variables (300) and system properties (400).
        return 200;
    }

    @Override
    public String getValue(String key) {
        return configProvider.getString(key);
    }

    @Override
    public String getName() {
        return configProvider.getName();
    }
}
