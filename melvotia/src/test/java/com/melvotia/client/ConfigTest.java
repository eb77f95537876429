/*
 * Runs the static Config facade against a stub server on the port named by /application.config. It
 * checks that locally configured values win over the server's and that missing keys throw without
 * a default but fall back with one. It also checks that setupCustomInstance switches what the
 * static getters read.
 */
package com.melvotia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvotia.stubs.MelvoTiaServerStub;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void localValuesWinOverTheServersAndMissingKeysFallBack() throws Exception {
        // The port is taken from the client configuration so that the stub listens where Config
        // will connect.
        URI serverUrl = URI.create(MelvoTiaClientConfiguration.fromProperties("/application.config").getServerUrl());
        HttpServer server = MelvoTiaServerStub.start(serverUrl.getPort(), Path.of("../stubs/demo/data.json"));
        try {
            assertEquals("Hello from the local file", Config.getString("greeting"));
            assertEquals("#F5DEB3", Config.getString("background.color"));
            assertEquals(42L, Config.getLong("local.number"));
            assertTrue(Config.getBoolean("local.flag"));
            // Without a default, a missing key throws IllegalStateException; the two-argument
            // getters and the Optional getters return the fallback or empty instead.
            assertThrows(IllegalStateException.class, () -> Config.getString("missing"));
            assertEquals("fallback", Config.getString("missing", "fallback"));
            assertEquals(7L, Config.getLong("missing", 7L));
            assertEquals(Optional.empty(), Config.getOptionalBoolean("missing"));
            // A present value that is not a number still fails, so Optional covers only absence.
            assertThrows(NumberFormatException.class, () -> Config.getOptionalLong("greeting"));

            Config other = Config.setupCustomInstance("/other.config", "/application.config");
            assertEquals("Hello from the other file", Config.getString("greeting"));
            assertEquals(Optional.empty(), Config.getOptionalString("local.number"));
            assertEquals(List.of("background.color", "greeting"), List.copyOf(other.getKeys()));
        } finally {
            // stop(0) shuts the stub down without waiting, and it runs even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
