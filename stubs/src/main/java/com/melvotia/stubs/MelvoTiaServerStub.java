/*
 * Serves configuration requests with the JDK HTTP server on loopback. A bearer API key is mapped
 * to a tenant that must equal the request's tenantKey. For each group the version with the highest
 * number among those allowed by the selection mode is chosen. Values are merged by key, and a
 * value for the requested environment replaces one without an environment. Errors answer with a
 * JSON object holding only a message.
 */
package com.melvotia.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the MelvoTia server, which can't be had here. Serves POST /api/v1/configurations
 * on localhost from a JSON data file that is read again at every request:
 * <pre>
 * { "apiKeys": { "&lt;key&gt;": "&lt;tenant&gt;" },
 *   "tenants": { "&lt;tenant&gt;": { "&lt;group&gt;": [ { "number": 1, "released": true,
 *       "values": [ { "key": "a", "value": "b", "environment": "dev", "lastUpdate": "2026-01-01T10:00:00" } ] } ] } } }
 * </pre>
 * Start: {@code MelvoTiaServerStub <port> <data file>}.
 */
public class MelvoTiaServerStub {

    private static final String CONFIGURATIONS_PATH = "/api/v1/configurations";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("MelvoTia server stand-in serving " + args[1] + " on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts serving on the given port of the loopback address; port 0 takes a free one.
     */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, dataFile);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path dataFile) throws IOException {
        if (!CONFIGURATIONS_PATH.equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, error("No such path"));
            return;
        }
        JsonNode data;
        try {
            data = MAPPER.readTree(dataFile.toFile());
        } catch (IOException ioException) {
            answer(exchange, 500, error("Data file not readable: " + ioException.getMessage()));
            return;
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String tenant = authorization == null || !authorization.startsWith("Bearer ") ? null
                : data.path("apiKeys").path(authorization.substring("Bearer ".length())).textValue();
        if (tenant == null) {
            answer(exchange, 401, error("Missing or unknown API key"));
            return;
        }

        JsonNode request;
        try {
            request = MAPPER.readTree(exchange.getRequestBody());
        } catch (JsonProcessingException parseException) {
            answer(exchange, 400, error("Request is no JSON"));
            return;
        }
        if (!tenant.equals(request.path("tenantKey").textValue())) {
            answer(exchange, 403, error("API key is not for tenant '" + request.path("tenantKey").asText() + "'"));
            return;
        }

        String environment = request.path("environmentKey").textValue();
        Map<String, JsonNode> values = new LinkedHashMap<>();
        for (JsonNode entry : request.path("configurations")) {
            String group = entry.path("configurationGroupKey").asText();
            JsonNode version = selectVersion(data.path("tenants").path(tenant).path(group), entry);
            if (version == null) {
                answer(exchange, 400, error("Unknown group or version '" + group + "'"));
                return;
            }
            for (JsonNode value : version.path("values")) {
                String valueEnvironment = value.path("environment").textValue();
                // a value of the requested environment wins over one for all environments
                if (valueEnvironment == null) {
                    values.putIfAbsent(value.path("key").asText(), value);
                } else if (valueEnvironment.equals(environment)) {
                    values.put(value.path("key").asText(), value);
                }
            }
        }

        ArrayNode result = MAPPER.createArrayNode();
        values.forEach((key, value) -> result.addObject()
                .put("key", key)
                .put("value", value.path("value").asText())
                .put("lastUpdate", value.path("lastUpdate").asText())
                .put("lastUpdateAsString", value.path("lastUpdate").asText().replace('T', ' ')));
        answer(exchange, 200, result);
    }

    /**
     * The version that the entry's selection mode picks out of the group's versions, or null.
     */
    private static JsonNode selectVersion(JsonNode versions, JsonNode entry) {
        String mode = entry.path("selectionMode").asText("LATEST");
        JsonNode selected = null;
        for (JsonNode version : versions) {
            int number = version.path("number").asInt();
            boolean candidate;
            switch (mode) {
                case "LATEST":
                    candidate = true;
                    break;
                case "LATEST_RELEASED":
                    candidate = version.path("released").asBoolean();
                    break;
                case "VERSION_NUMBER":
                    candidate = entry.path("configurationGroupVersionNumber").isInt()
                            && number == entry.path("configurationGroupVersionNumber").asInt();
                    break;
                default:
                    return null;
            }
            if (candidate && (selected == null || number > selected.path("number").asInt())) {
                selected = version;
            }
        }
        return selected;
    }

    private static ObjectNode error(String message) {
        return MAPPER.createObjectNode().put("message", message);
    }

    private static void answer(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
