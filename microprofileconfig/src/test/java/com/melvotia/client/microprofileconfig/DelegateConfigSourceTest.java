/*
 * Reads a value through the global MicroProfile Config to check that DelegateConfigSource serves a
 * mapped key under the target key's value. It also checks the source's ordinal, including its
 * fallback to 500 for an ordinal that is not a number or a properties resource that is missing.
 */
package com.melvotia.client.microprofileconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.stream.StreamSupport;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.spi.ConfigSource;
import org.junit.jupiter.api.Test;

class DelegateConfigSourceTest {

    @Test
    void mappedKeyGivesTheValueOfItsTargetKey() {
        // The property stays set for the whole JVM, so it is visible to any later test in the same
        // run.
        System.setProperty("target.greeting", "Hello");
        Config config = ConfigProvider.getConfig();

        assertEquals("Hello", config.getValue("app.greeting", String.class));
        ConfigSource delegate = StreamSupport.stream(config.getConfigSources().spliterator(), false)
                .filter(DelegateConfigSource.class::isInstance).findFirst().orElseThrow();
        // The delegate must hold 600, which lets its mapped keys win over sources with lower
        // ordinals.
        assertEquals(600, delegate.getOrdinal());
        // The delegate answers only for its own mapped keys; neither the target key nor its
        // ordinal setting comes back as a property.
        assertNull(delegate.getValue("target.greeting"));
        assertNull(delegate.getValue("config_ordinal"));
        assertEquals(Map.of("app.greeting", "Hello"), delegate.getProperties());
    }

    @Test
    void ordinalFallsBackTo500() {
        // "high" is not a number, so the ordinal falls back to 500.
        assertEquals(500, new DelegateConfigSource(Map.of("config_ordinal", "high")).getOrdinal());
        // A resource path that does not exist also gives 500 instead of an error.
        assertEquals(500, new DelegateConfigSource("/missing.properties").getOrdinal());
    }
}
