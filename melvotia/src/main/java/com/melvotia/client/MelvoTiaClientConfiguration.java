/*
 * Holds a client's connection, retry, refresh and request settings and checks that they fit
 * together before use. Instances come from the Lombok builder, which fills any unset field from
 * the DEFAULT_ constants, or from the static factories, which open a classpath resource or take a
 * stream or map and pass it to MelvoTiaClientConfigurationReader. Setters and the constructor
 * accept null for any field, so validate is meant to run on the finished object. It skips every
 * check when disabled is true. Otherwise it requires a serverUrl starting with "http", the retry,
 * timeout and key settings, and a request configuration, which it validates last.
 */
package com.melvotia.client;

import com.melvotia.shared.model.ConfigurationRequestDto;
import com.melvotia.shared.model.IllegalConfigurationException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.io.InputStream;
import java.util.Map;

/**
 * MelvoTia client configuration
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class MelvoTiaClientConfiguration {

    /**
     * Values the builder uses for any setting left unset; the package-level all-args constructor
     * and the setters take values exactly as given, null included.
     */
    public static final InitializationMode DEFAULT_INITIALIZATION_MODE = InitializationMode.EAGER_ASYNC;
    public static final RefreshMode DEFAULT_REFRESH_MODE = RefreshMode.TIMER;
    public static final Integer DEFAULT_REFRESH_CYCLE = 15000;
    public static final Integer DEFAULT_MAX_RETRIES = 3;
    public static final Integer DEFAULT_RETRY_WAIT_TIME = 500;
    public static final Integer DEFAULT_CONNECTION_TIMEOUT = 500;
    public static final Integer DEFAULT_READ_TIMEOUT = 2000;
    private static final String PREFIX = "melvotia.client.";
    /**
     * Full property keys, e.g. "melvotia.client.serverUrl"; the same keys are used for
     * properties, YAML and map sources.
     */
    public static final String MELVOTIA_CLIENT_SERVERURL = PREFIX + "serverUrl";
    public static final String MELVOTIA_CLIENT_APIKEY = PREFIX + "apiKey";
    public static final String MELVOTIA_CLIENT_TENANTKEY = PREFIX + "tenantKey";
    public static final String MELVOTIA_CLIENT_CONTEXT = PREFIX + "context";
    public static final String MELVOTIA_CLIENT_DATETIME = PREFIX + "dateTime";
    public static final String MELVOTIA_CLIENT_VERSION = PREFIX + "version";
    public static final String MELVOTIA_CLIENT_ENVIRONMENTKEY = PREFIX + "environmentKey";
    public static final String MELVOTIA_CLIENT_CONFIGURATIONGROUPKEYS = PREFIX + "configurationGroupKeys";
    public static final String MELVOTIA_CLIENT_CONFIGURATIONS = PREFIX + "configurations";
    public static final String MELVOTIA_CLIENT_CONNECTIONTIMEOUT = PREFIX + "connectionTimeout";
    public static final String MELVOTIA_CLIENT_READTIMEOUT = PREFIX + "readTimeout";
    public static final String MELVOTIA_CLIENT_MAXRETRIES = PREFIX + "maxRetries";
    public static final String MELVOTIA_CLIENT_RETRYWAITTIME = PREFIX + "retryWaitTime";
    public static final String MELVOTIA_CLIENT_REFRESHCYCLE = PREFIX + "refreshCycle";
    public static final String MELVOTIA_CLIENT_REFRESHMODE = PREFIX + "refreshMode";
    public static final String MELVOTIA_CLIENT_INITIALIZATIONMODE = PREFIX + "initializationMode";
    public static final String MELVOTIA_CLIENT_DISABLED = PREFIX + "disabled";

    private String serverUrl;
    private String apiKey;
    /**
     * A builder that never sets this yields false; when true, validate accepts the object without
     * checking anything else.
     */
    @Builder.Default
    private boolean disabled = false;
    @Builder.Default
    private InitializationMode initializationMode = DEFAULT_INITIALIZATION_MODE;
    @Builder.Default
    private RefreshMode refreshMode = DEFAULT_REFRESH_MODE;
    @Builder.Default
    private Integer refreshCycle = DEFAULT_REFRESH_CYCLE;
    @Builder.Default
    private Integer maxRetries = DEFAULT_MAX_RETRIES;
    @Builder.Default
    private Integer retryWaitTime = DEFAULT_RETRY_WAIT_TIME;
    @Builder.Default
    private Integer connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    @Builder.Default
    private Integer readTimeout = DEFAULT_READ_TIMEOUT;

    /**
     * Required by validate whenever the client is enabled, and checked in turn through its own
     * validate call.
     */
    private ConfigurationRequestDto requestConfiguration;


    /**
     * Looks the path up with Class.getResourceAsStream, so a name without a leading slash resolves
     * relative to this class's package. The path is trimmed before the lookup but quoted untrimmed
     * in the error.
     */
    public static MelvoTiaClientConfiguration fromProperties(String propertiesFile) {
        if (propertiesFile == null || propertiesFile.trim().length() == 0) {
            throw new IllegalConfigurationException("Configuration file path cannot be empty");
        }

        InputStream propertiesFileStream = MelvoTiaClientConfiguration.class.getResourceAsStream(propertiesFile.trim());
        if (propertiesFileStream == null) {
            throw new IllegalConfigurationException("Could not find configuration located at '" + propertiesFile + "'");
        }

        // The opened stream is handed on without being closed here.
        return fromProperties(propertiesFileStream);
    }

    public static MelvoTiaClientConfiguration fromProperties(InputStream inputStream) {
        return MelvoTiaClientConfigurationReader.fromProperties(inputStream);
    }

    /**
     * Same steps as the properties variant: reject a blank path, trim it, look it up on the
     * classpath relative to this class, fail if absent, then pass the stream on as YAML.
     */
    public static MelvoTiaClientConfiguration fromYaml(String yamlFile) {
        if (yamlFile == null || yamlFile.trim().length() == 0) {
            throw new IllegalConfigurationException("Configuration file path cannot be empty");
        }

        InputStream yamlFileStream = MelvoTiaClientConfiguration.class.getResourceAsStream(yamlFile.trim());
        if (yamlFileStream == null) {
            throw new IllegalConfigurationException("Could not find configuration located at '" + yamlFile + "'");
        }

        return fromYaml(yamlFileStream);
    }

    public static MelvoTiaClientConfiguration fromYaml(InputStream inputStream) {
        return MelvoTiaClientConfigurationReader.fromYaml(inputStream);
    }

    /**
     * Hands the map to the reader as is, with no checks at this level.
     */
    public static MelvoTiaClientConfiguration fromMap(Map<Object, Object> config) {
        return MelvoTiaClientConfigurationReader.fromMap(config);
    }


    /**
     * Throws on the first rule that fails, so only one problem is reported per call.
     */
    public void validate() {
        if (this.disabled) {
            return;
        }
        // Checks run top to bottom, so a null serverUrl is reported only after both modes and the
        // refresh cycle pass.
        if (this.initializationMode == null) {
            throw new IllegalConfigurationException("initialization mode should not be null");
        }
        if (this.refreshMode == null) {
            throw new IllegalConfigurationException("refreshMode should not be null");
        }
        // Only MANUAL refresh may leave the cycle null; for example, TIMER with refreshCycle null
        // throws here, while MANUAL with null passes.
        if (!RefreshMode.MANUAL.equals(this.refreshMode) && this.refreshCycle == null) {
            throw new IllegalConfigurationException("refreshCycle not defined");
        }

        if (this.serverUrl != null && serverUrl.startsWith("http")) {
            if (this.maxRetries == null) {
                throw new IllegalConfigurationException("maxRetries not defined");
            }

            if (this.retryWaitTime == null) {
                throw new IllegalConfigurationException("retryWaitTime not defined");
            }
            if (this.apiKey == null) {
                throw new IllegalConfigurationException("apiKey not defined");
            }

            // This check and the read-timeout one throw IllegalArgumentException rather than
            // IllegalConfigurationException, so a caller catching only the latter will not catch
            // them.
            if (this.connectionTimeout == null) {
                throw new IllegalArgumentException("connectionTimout unknown");
            }

            if (this.readTimeout == null) {
                throw new IllegalArgumentException("readTimeout unknown");
            }

            if (this.requestConfiguration == null) {
                throw new IllegalConfigurationException("requestConfiguration not defined");
            }

            // Runs last, so the nested request is checked only once every client-level setting is
            // present.
            this.requestConfiguration.validate();
        } else {
            throw new IllegalConfigurationException("serverUrl not well defined");
        }
    }

}
