/*
 * Starts the server substitute on the port from the client's own configured URL, then opens the
 * demo window on the JavaFX thread. The table rows and the root's background fill travel back to
 * the test thread through a future, and the server is stopped in finally.
 */
package com.melvotia.demo.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvotia.client.MelvoTiaClientConfiguration;
import com.melvotia.shared.model.ConfigValueDto;
import com.melvotia.stubs.MelvoTiaServerStub;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * Opens the demo window with its own settings (stubs/demo/melvotia.yaml) against the stand-in
 * serving the demo data; needs a display, such as xvfb-run.
 */
class DemoFxClientTest {

    @Test
    void windowShowsTheValuesSortedByKeyOnTheConfiguredBackground() throws Exception {
        URI serverUrl = URI.create(MelvoTiaClientConfiguration.fromYaml("/melvotia.yaml").getServerUrl());
        HttpServer server = MelvoTiaServerStub.start(serverUrl.getPort(), Path.of("../stubs/demo/data.json"));
        try {
            CompletableFuture<List<Object>> shown = new CompletableFuture<>();
            // Platform.startup runs the lambda on the JavaFX application thread and may be called
            // only once per JVM, so a second test here starting the platform again would get an
            // IllegalStateException.
            Platform.startup(() -> {
                try {
                    Stage stage = new Stage();
                    new DemoFxClient().start(stage);
                    VBox root = (VBox) stage.getScene().getRoot();
                    // Index 1 relies on the table being the VBox's second child. A
                    // ClassCastException here reaches the test through the catch below instead of
                    // being lost on the FX thread.
                    TableView<?> table = (TableView<?>) root.getChildren().get(1);
                    shown.complete(List.of(
                            table.getItems().stream().map(row -> ((ConfigValueDto) row).getKey() + "=" + ((ConfigValueDto) row).getValue()).toList(),
                            root.getBackground().getFills().get(0).getFill()));
                } catch (Throwable failure) {
                    shown.completeExceptionally(failure);
                }
            });

            // Waits at most 30 seconds, so a window that never gets built fails with a
            // TimeoutException instead of hanging the build.
            List<Object> scene = shown.get(30, TimeUnit.SECONDS);
            assertEquals(List.of("background.color=#A0D8EF", "dialog.size.width=640", "greeting=Hello from dev"), scene.get(0));
            assertEquals(Color.web("#A0D8EF"), scene.get(1));
        } finally {
            // A delay of 0 closes the listener at once, which frees the port for other tests.
            server.stop(0);
        }
    }
}
