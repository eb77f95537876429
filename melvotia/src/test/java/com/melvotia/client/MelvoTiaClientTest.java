/*
 * Exercises MelvoTiaClient end to end against a stub server on a free port, serving a per-test
 * copy of the demo data from a temporary folder. Tests change that copy with edit so that the
 * server's values differ from what the client holds. They then check when each initialization and
 * refresh mode fetches again, what subscribed listeners are told, and how the client behaves when
 * the server is down, silent, failing or refusing the request. configuration builds the shared
 * settings: a 1000 ms refresh cycle, no wait between retries and one group selected as latest
 * released.
 */
package com.melvotia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvotia.shared.model.ConfigurationEntryRequestDto;
import com.melvotia.shared.model.ConfigurationRequestDto;
import com.melvotia.shared.model.VersionedConfigurationGroupSelectionMode;
import com.melvotia.stubs.MelvoTiaServerStub;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client against the server stand-in, serving a copy of the demo data on a free port.
 */
class MelvoTiaClientTest {

    /**
     * Text fragments of the demo data. Replacing COLOR with NEW_COLOR changes the background.color
     * value and its lastUpdate together.
     */
    private static final String COLOR = "\"#A0D8EF\", \"lastUpdate\": \"2026-12-01T09:00:00\"";
    private static final String NEW_COLOR = "\"#FFD700\", \"lastUpdate\": \"2026-12-12T09:00:00\"";
    /**
     * Replacing WIDTH, including its trailing comma, with an empty string removes the
     * dialog.size.width entry from the served array.
     */
    private static final String WIDTH = "{ \"key\": \"dialog.size.width\", \"value\": \"640\", \"lastUpdate\": \"2026-12-01T09:00:00\" },";

    @TempDir
    Path folder;
    private Path data;
    private HttpServer server;

    @BeforeEach
    void startServer() throws IOException {
        data = Files.copy(Path.of("../stubs/demo/data.json"), folder.resolve("data.json"));
        // Port 0 lets the system pick a free port, which configuration reads back through
        // server.getAddress().
        server = MelvoTiaServerStub.start(0, data);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private MelvoTiaClientConfiguration.MelvoTiaClientConfigurationBuilder configuration(InitializationMode initializationMode, RefreshMode refreshMode, String group) {
        // The trailing slash in serverUrl is stripped by the REST client, as the getName assertion
        // without a double slash shows. retryWaitTime 0 keeps the failure tests fast.
        return MelvoTiaClientConfiguration.builder()
                .serverUrl("http://localhost:" + server.getAddress().getPort() + "/")
                .apiKey("demo-api-key")
                .initializationMode(initializationMode)
                .refreshMode(refreshMode)
                .refreshCycle(1000)
                .retryWaitTime(0)
                .requestConfiguration(ConfigurationRequestDto.builder()
                        .environmentKey("dev")
                        .configurations(List.of(ConfigurationEntryRequestDto.builder().configurationGroupKey(group)
                                .selectionMode(VersionedConfigurationGroupSelectionMode.LATEST_RELEASED).build()))
                        .build());
    }

    private MelvoTiaClient client(InitializationMode initializationMode, RefreshMode refreshMode) {
        return new MelvoTiaClient(configuration(initializationMode, refreshMode, "demo").build());
    }

    private void edit(String from, String to) throws IOException {
        // Rewrites the copied file in place; the tests rely on the stub serving the edited content
        // on the next request.
        Files.writeString(data, Files.readString(data).replace(from, to));
    }

    @Test
    void eachInitializationModeFetchesTheValues() {
        for (InitializationMode initializationMode : InitializationMode.values()) {
            MelvoTiaClient client = client(initializationMode, RefreshMode.MANUAL);
            // Only for EAGER does the assertion expect values right after the constructor returns.
            // For EAGER_ASYNC it expects none yet at this point, and LAZY waits for the first
            // read, which the getters below trigger.
            assertEquals(initializationMode == InitializationMode.EAGER, client.isInitialized());

            assertEquals("Hello from dev", client.getString("greeting"));
            assertEquals(640, client.getInteger("dialog.size.width"));
            assertEquals(Set.of("background.color", "dialog.size.width", "greeting"), client.getKeys());
            assertEquals("#A0D8EF", client.getProperties().get("background.color"));
            assertEquals(LocalDateTime.of(2026, 12, 1, 9, 30), client.getValues().get("greeting").getLastUpdate());
            // The expected name joins the request URL, the group key and the environment key with
            // colons.
            assertEquals("http://localhost:" + server.getAddress().getPort() + "/api/v1/configurations:demo:dev", client.getName());
            assertTrue(client.isInitialized());
        }
    }

    @Test
    void forcedRefreshTellsSubscribedListenersTheChangedKeys() throws Exception {
        MelvoTiaClient client = client(InitializationMode.EAGER, RefreshMode.MANUAL);
        List<Set<String>> notified = new ArrayList<>();
        KeyUpdateListener listener = notified::add;
        client.subscribe(listener);
        edit(COLOR, NEW_COLOR);
        edit(WIDTH, "");

        // Waiting past the 1000 ms cycle shows that with MANUAL a read still does not fetch; only
        // forcedRefresh does.
        Thread.sleep(1100);
        assertEquals("#A0D8EF", client.getString("background.color"));
        client.forcedRefresh();
        assertEquals("#FFD700", client.getString("background.color"));
        assertEquals(null, client.getString("dialog.size.width"));
        // A single notification holds both the changed key and the removed one.
        assertEquals(List.of(Set.of("background.color", "dialog.size.width")), notified);

        client.unsubscribe(listener);
        edit(NEW_COLOR, COLOR);
        client.forcedRefresh();
        assertEquals("#A0D8EF", client.getString("background.color"));
        // After unsubscribe the refresh still updates the value, but the listener gets no further
        // call.
        assertEquals(1, notified.size());
    }

    @Test
    void timerRefreshesByItselfUntilShutdown() throws Exception {
        MelvoTiaClient client = client(InitializationMode.EAGER, RefreshMode.TIMER);
        edit(COLOR, NEW_COLOR);
        // Polls up to 30 times at 100 ms intervals, about three refresh cycles, for the timer to
        // pick up the edit.
        for (int wait = 0; wait < 30 && !"#FFD700".equals(client.getString("background.color")); wait++) {
            Thread.sleep(100);
        }
        assertEquals("#FFD700", client.getString("background.color"));

        client.shutdown();
        assertTrue(client.getExecutor().isShutdown());
        edit(NEW_COLOR, COLOR);
        // 2100 ms covers two cycles, so an unchanged value shows that no timer fetch ran after
        // shutdown.
        Thread.sleep(2100);
        assertEquals("#FFD700", client.getString("background.color"));
    }

    private static long timerThreads() {
        // Counts live threads named config-reload-timer, the name this test looks for.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> "config-reload-timer".equals(thread.getName())).count();
    }

    @Test
    void deadTimerIsReplacedOnceWhileTheServerIsDown() throws Exception {
        // With the server stopped before the client exists, every fetch fails, and maxRetries 0
        // allows no retry.
        server.stop(0);
        // The count is taken before the client is built, so the later check measures only this
        // client's timer threads.
        long timers = timerThreads();
        MelvoTiaClient client = new MelvoTiaClient(configuration(InitializationMode.LAZY, RefreshMode.TIMER, "demo").maxRetries(0).build());
        Timer first = client.getTimer();

        Thread.sleep(2100);
        for (int read = 0; read < 3; read++) {
            client.getString("greeting");
        }
        Thread.sleep(200);
        // The reads made after the timer has failed must replace it. The thread count shows that
        // they replace it at most once rather than once per read.
        assertNotSame(first, client.getTimer());
        assertTrue(timerThreads() <= timers + 1);
        client.shutdown();
    }

    @Test
    void lazyRefreshFetchesOnAReadOnceTheCycleHasPassed() throws Exception {
        MelvoTiaClient client = client(InitializationMode.LAZY, RefreshMode.LAZY);
        assertEquals("#A0D8EF", client.getString("background.color"));
        edit(COLOR, NEW_COLOR);
        assertEquals("#A0D8EF", client.getString("background.color"));

        Thread.sleep(1100);
        assertEquals("#FFD700", client.getString("background.color"));
    }

    @Test
    void disabledClientFetchesNothing() {
        MelvoTiaClient client = new MelvoTiaClient(MelvoTiaClientConfiguration.builder().disabled(true).build());

        assertEquals(RefreshMode.NEVER, client.getRefreshMode());
        assertTrue(client.getKeys().isEmpty());
        assertEquals("disabled", client.getName());
    }

    @Test
    void serverThatDoesNotAnswerIsTriedMaxRetriesPlusOneTimes() throws Exception {
        List<Socket> tries = new ArrayList<>();
        // This socket accepts connections but never answers, so each request runs into the 200 ms
        // read timeout.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket accepted = silent.accept();
                        // tries is shared with the test thread, which reads its size under the
                        // same lock.
                        synchronized (tries) {
                            tries.add(accepted);
                        }
                    }
                } catch (IOException closed) {
                    // test is over
                }
            });
            // As a daemon, the acceptor cannot keep the JVM alive. Closing the socket at the end
            // of the try makes accept throw and ends the loop.
            acceptor.setDaemon(true);
            acceptor.start();

            MelvoTiaClient client = new MelvoTiaClient(configuration(InitializationMode.EAGER, RefreshMode.MANUAL, "demo")
                    .serverUrl("http://localhost:" + silent.getLocalPort()).maxRetries(1).readTimeout(200).build());

            // A timeout during EAGER construction does not throw here. After the first try and one
            // retry, two connections in all, the client is left uninitialized.
            assertFalse(client.isInitialized());
            synchronized (tries) {
                assertEquals(2, tries.size());
            }
        }
    }

    @Test
    void unreachableServerOrServerErrorLeavesTheValues() throws Exception {
        MelvoTiaClient client = new MelvoTiaClient(configuration(InitializationMode.EAGER, RefreshMode.MANUAL, "demo").maxRetries(1).build());
        Map<String, String> values = client.getProperties();

        // Corrupting the served data makes the refresh fail, and the assertion shows that the
        // earlier values are kept.
        Files.writeString(data, "no JSON");
        client.forcedRefresh();
        assertEquals(values, client.getProperties());

        // With the stub stopped the connection itself fails, and the values still stay.
        server.stop(0);
        client.forcedRefresh();
        assertEquals(values, client.getProperties());
    }

    @Test
    void refusedRequestsThrowInvalidConfiguration() {
        // The stub refuses each of these four requests: an unknown API key, another API key, a
        // wrong path and an unknown group. With EAGER the refusal surfaces from the constructor as
        // InvalidConfigurationException.
        assertThrows(InvalidConfigurationException.class, () -> new MelvoTiaClient(
                configuration(InitializationMode.EAGER, RefreshMode.MANUAL, "demo").apiKey("unknown").build()));
        assertThrows(InvalidConfigurationException.class, () -> new MelvoTiaClient(
                configuration(InitializationMode.EAGER, RefreshMode.MANUAL, "demo").apiKey("other-api-key").build()));
        assertThrows(InvalidConfigurationException.class, () -> new MelvoTiaClient(
                configuration(InitializationMode.EAGER, RefreshMode.MANUAL, "demo").serverUrl("http://localhost:" + server.getAddress().getPort() + "/other").build()));
        assertThrows(InvalidConfigurationException.class, () -> new MelvoTiaClient(
                configuration(InitializationMode.EAGER, RefreshMode.MANUAL, "unknown").build()));
    }
}
