/*
 * Supplies MicroProfile Config with at most one MelvoTia-backed source. It looks for
 * /melvotia.yaml on the classpath, loads and validates it, then wraps a new client in
 * ConfigClientConfigSource. A missing file, or an IllegalConfigurationException thrown while
 * validating or building the client, yields an empty list and a warning rather than an exception.
 */
package com.melvotia.client.microprofile;

import com.melvotia.client.MelvoTiaClient;
import com.melvotia.client.MelvoTiaClientConfiguration;
import com.melvotia.client.Logger;
import com.melvotia.shared.model.IllegalConfigurationException;

import java.util.Collections;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.eclipse.microprofile.config.spi.ConfigSourceProvider;

public class ConfigClientConfigSourceProvider implements ConfigSourceProvider {
    @Override
    public Iterable<ConfigSource> getConfigSources(ClassLoader forClassLoader) {
        // The resource is resolved through this class rather than forClassLoader, and the leading
        // slash makes the path absolute on the classpath.
        if (ConfigClientConfigSourceProvider.class.getResource("/melvotia.yaml") == null) {
            Logger.getLogger(this.getClass()).warn("Unable to locate /melvotia.yaml - Skipping");
            return Collections.emptyList();
        }
        MelvoTiaClientConfiguration melvoTiaClientConfiguration = MelvoTiaClientConfiguration.fromYaml("/melvotia.yaml");

        try {
            melvoTiaClientConfiguration.validate();
            MelvoTiaClient configProvider = new MelvoTiaClient(melvoTiaClientConfiguration);
            return Collections.singletonList(new ConfigClientConfigSource(configProvider));
        } catch (IllegalConfigurationException e) {
            Logger.getLogger(this.getClass()).warn("Incomplete configuration to setup MelvoTia client. No values will be retrieved from MelvoTia. Message: {}", e.getMessage());
            return Collections.emptyList();
        }
    }
}
