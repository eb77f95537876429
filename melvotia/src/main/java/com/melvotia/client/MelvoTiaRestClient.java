/*
 * Sends one JSON POST per getProperties call to the server's configurations path, authenticated
 * with the API key as a bearer token. The answered JSON array is turned into a map from each
 * value's key to the value. Failures reach the caller as one of three unchecked exceptions: a
 * status outside 2xx, a timeout, or any other I/O error.
 */
package com.melvotia.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.melvotia.shared.model.ConfigValueDto;
import com.melvotia.shared.model.ConfigurationRequestDto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Posts the configuration request to the server and reads the values it answers.
 */
public class MelvoTiaRestClient {

    private static final String CONFIGURATIONS_PATH = "/api/v1/configurations";

    /**
     * JavaTimeModule lets Jackson handle LocalDateTime fields. Turning off timestamps writes those
     * fields as ISO text such as "2026-12-01T10:15:30" rather than numeric arrays.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    private final String requestUrl;
    private final String apiKey;
    /* Timeouts in milliseconds */
    private final Integer connectionTimeout;
    private final Integer readTimeout;

    public MelvoTiaRestClient(String serverUrl, String apiKey, Integer connectionTimeout, Integer readTimeout) {
        this.requestUrl = serverUrl.replaceAll("/+$", "") + CONFIGURATIONS_PATH;
        this.apiKey = apiKey;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Fetches the values for the given request.
     *
     * @return the values by key
     * @throws ConfigurationValueServerHttpStatusException when the server answers outside 2xx
     * @throws RequestTimedOutException when connecting or reading times out
     * @throws TechnicalException on any other I/O failure
     */
    public Map<String, ConfigValueDto> getProperties(ConfigurationRequestDto request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            // For HttpURLConnection a timeout of 0 means waiting indefinitely.
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setDoOutput(true);
            try (OutputStream body = connection.getOutputStream()) {
                objectMapper.writeValue(body, request);
            }

            // The status is checked before the body is opened because getInputStream throws an
            // IOException for error statuses. That exception would hide the status code from the
            // caller.
            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                throw new ConfigurationValueServerHttpStatusException("Got status code '" + statusCode + "' from '" + requestUrl + "'", statusCode);
            }
            try (InputStream body = connection.getInputStream()) {
                return Arrays.stream(objectMapper.readValue(body, ConfigValueDto[].class))
                        .collect(Collectors.toMap(ConfigValueDto::getKey, value -> value));
            }
        } catch (SocketTimeoutException timeoutException) {
            throw new RequestTimedOutException("Request to '" + requestUrl + "' timed out", timeoutException);
        } catch (IOException ioException) {
            throw new TechnicalException("Request to '" + requestUrl + "' failed: " + ioException.getMessage(), ioException);
        }
    }
}
