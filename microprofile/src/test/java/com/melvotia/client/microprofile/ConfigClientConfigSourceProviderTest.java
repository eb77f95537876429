/*
 * Starts the server substitute on the port from the client's own configured URL and reads a value
 * through the MicroProfile ConfigProvider. This checks that the registered config source fetches
 * its values from that server.
 */
package com.melvotia.client.microprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvotia.client.MelvoTiaClientConfiguration;
import com.melvotia.stubs.MelvoTiaServerStub;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Path;

import org.eclipse.microprofile.config.ConfigProvider;
import org.junit.jupiter.api.Test;

class ConfigClientConfigSourceProviderTest {

    @Test
    void runtimeReadsTheServersValuesThroughTheRegisteredProvider() throws Exception {
        URI serverUrl = URI.create(MelvoTiaClientConfiguration.fromYaml("/melvotia.yaml").getServerUrl());
        // The relative data path resolves against the working directory, which must be this
        // module's folder.
        HttpServer server = MelvoTiaServerStub.start(serverUrl.getPort(), Path.of("../stubs/demo/data.json"));
        try {
            // Passes only if the provider's source sends a request that the server accepts for
            // this module's API key and tenant.
            assertEquals("#F5DEB3", ConfigProvider.getConfig().getValue("background.color", String.class));
        } finally {
            server.stop(0);
        }
    }
}
