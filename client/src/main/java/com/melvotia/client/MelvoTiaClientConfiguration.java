/*
 * Holds the settings a client needs, including server URL, API key, refresh and retry timing,
 * timeouts, recovery file and request configuration, and offers several ways to produce them. The
 * path-based fromProperties and fromYaml trim the path, open it as a classpath resource and pass
 * the stream on to MelvoTiaClientConfigurationReader; fromMap hands its map to the same reader.
 * The builder fills each optional field it was never given from the private default helpers.
 * Callers run validate before use; it checks this object's own fields first and then delegates to
 * the request configuration's validate.
 */
package com.melvotia.client;

import com.melvotia.client.model.ConfigurationRequest;
import lombok.Data;
import lombok.ToString;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Data
@ToString(exclude = "apiKey")
public class MelvoTiaClientConfiguration {

    /**
     * Fallback values that build() puts in place of options whose builder setter was never called.
     */
    public static final InitializationMode DEFAULT_INITIALIZATION_MODE = InitializationMode.EAGER_ASYNC;
    public static final RefreshMode DEFAULT_REFRESH_MODE = RefreshMode.TIMER;
    public static final Integer DEFAULT_REFRESH_CYCLE = 60_000;
    public static final Integer DEFAULT_MAX_RETRIES = 3;
    public static final Integer DEFAULT_RETRY_WAIT_TIME = 1_000;
    public static final Integer DEFAULT_CONNECTION_TIMEOUT = 1_000;
    public static final Integer DEFAULT_READ_TIMEOUT = 2_000;

    /**
     * Property key names read by the configuration reader; all share this prefix, e.g.
     * "melvotia.client.serverUrl".
     */
    private final static String PREFIX = "melvotia.client.";
    public final static String MELVOTIA_CLIENT_SERVERURL = PREFIX + "serverUrl";
    public final static String MELVOTIA_CLIENT_APIKEY = PREFIX + "apiKey";
    public final static String MELVOTIA_CLIENT_TENANTKEY = PREFIX + "tenantKey";
    public final static String MELVOTIA_CLIENT_CONTEXT = PREFIX + "context";
    public final static String MELVOTIA_CLIENT_DATETIME = PREFIX + "dateTime";
    public final static String MELVOTIA_CLIENT_VERSION = PREFIX + "version";
    public final static String MELVOTIA_CLIENT_ENVIRONMENTKEY = PREFIX + "environmentKey";
    public final static String MELVOTIA_CLIENT_CONFIGURATIONGROUPKEYS = PREFIX + "configurationGroupKeys";
    public final static String MELVOTIA_CLIENT_CONFIGURATIONS = PREFIX + "configurations";


    public final static String MELVOTIA_CLIENT_CONNECTIONTIMEOUT = PREFIX + "connectionTimeout";
    public final static String MELVOTIA_CLIENT_READTIMEOUT = PREFIX + "readTimeout";
    public final static String MELVOTIA_CLIENT_MAXRETRIES = PREFIX + "maxRetries";
    public final static String MELVOTIA_CLIENT_RETRYWAITTIME = PREFIX + "retryWaitTime";
    public final static String MELVOTIA_CLIENT_REFRESHCYCLE = PREFIX + "refreshCycle";
    public final static String MELVOTIA_CLIENT_REFRESHMODE = PREFIX + "refreshMode";
    public final static String MELVOTIA_CLIENT_INITIALIZATIONMODE = PREFIX + "initializationMode";
    public final static String MELVOTIA_CLIENT_DISABLED = PREFIX + "disabled";
    public final static String MELVOTIA_CLIENT_RECOVERY_FILE = PREFIX + "recoveryFile";

    /**
     * Every key constant above, 18 in all, in declaration order; the wrapper makes add, set and
     * remove throw UnsupportedOperationException, and a new key constant must be added here too to
     * appear in this list.
     */
    public final static List<String> ALL_CONFIG_KEYS = Collections.unmodifiableList(Arrays.asList(
            MELVOTIA_CLIENT_SERVERURL,
            MELVOTIA_CLIENT_APIKEY,
            MELVOTIA_CLIENT_TENANTKEY,
            MELVOTIA_CLIENT_CONTEXT,
            MELVOTIA_CLIENT_DATETIME,
            MELVOTIA_CLIENT_VERSION,
            MELVOTIA_CLIENT_ENVIRONMENTKEY,
            MELVOTIA_CLIENT_CONFIGURATIONGROUPKEYS,
            MELVOTIA_CLIENT_CONFIGURATIONS,
            MELVOTIA_CLIENT_CONNECTIONTIMEOUT,
            MELVOTIA_CLIENT_READTIMEOUT,
            MELVOTIA_CLIENT_MAXRETRIES,
            MELVOTIA_CLIENT_RETRYWAITTIME,
            MELVOTIA_CLIENT_REFRESHCYCLE,
            MELVOTIA_CLIENT_REFRESHMODE,
            MELVOTIA_CLIENT_INITIALIZATIONMODE,
            MELVOTIA_CLIENT_DISABLED,
            MELVOTIA_CLIENT_RECOVERY_FILE
            ));


    private String serverUrl;
    private String apiKey;

    /**
     * When true, validate returns at once, so a disabled configuration passes even with every
     * other field null.
     */
    private boolean disabled;
    private InitializationMode initializationMode;
    private RefreshMode refreshMode;
    /**
     * May be null only when refreshMode is MANUAL; validate rejects a null cycle for any other
     * mode.
     */
    private Integer refreshCycle;
    private Integer maxRetries;
    private Integer retryWaitTime;
    private Integer connectionTimeout;
    private Integer readTimeout;
    /**
     * Not checked by validate; the builder falls back to "MelvoTiaClient-Core" when no user agent
     * is set.
     */
    private String userAgent;

    /**
     * Optional; the builder default is null and validate never inspects it.
     */
    private String recoveryFile;

    /**
     * Required unless disabled; validate fails on null and otherwise runs this object's own
     * validate as its last step.
     */
    private ConfigurationRequest requestConfiguration;

    /**
     * A null or blank path is rejected before any lookup. The trimmed path goes to
     * Class.getResourceAsStream, so "/melvotia.properties" is looked up at the classpath root
     * while "melvotia.properties" is looked up under com/melvotia/client/; the error message
     * quotes the untrimmed path.
     */
    public static MelvoTiaClientConfiguration fromProperties(String propertiesFile) {
        if (propertiesFile == null || propertiesFile.trim().length() == 0) {
            throw new InvalidClientConfigurationException("Configuration file path cannot be empty");
        }

        InputStream propertiesFileStream = MelvoTiaClientConfiguration.class.getResourceAsStream(propertiesFile.trim());
        if (propertiesFileStream == null) {
            throw new InvalidClientConfigurationException("Could not find configuration located at '" + propertiesFile + "'");
        }

        return fromProperties(propertiesFileStream);
    }

    public static MelvoTiaClientConfiguration fromProperties(InputStream inputStream) {
        return MelvoTiaClientConfigurationReader.fromProperties(inputStream);
    }

    /**
     * Same path rules as the properties variant: blank paths are rejected, and the trimmed path is
     * resolved against the classpath relative to this class's package unless it starts with "/".
     */
    public static MelvoTiaClientConfiguration fromYaml(String yamlFile) {
        if (yamlFile == null || yamlFile.trim().length() == 0) {
            throw new InvalidClientConfigurationException("Configuration file path cannot be empty");
        }

        InputStream yamlFileStream = MelvoTiaClientConfiguration.class.getResourceAsStream(yamlFile.trim());
        if (yamlFileStream == null) {
            throw new InvalidClientConfigurationException("Could not find configuration located at '" + yamlFile + "'");
        }

        return fromYaml(yamlFileStream);
    }

    public static MelvoTiaClientConfiguration fromYaml(InputStream inputStream) {
        return MelvoTiaClientConfigurationReader.fromYaml(inputStream);
    }

    /**
     * The Map<Object, Object> type lets a java.util.Properties instance be passed directly, since
     * Properties extends Hashtable<Object, Object>.
     */
    public static MelvoTiaClientConfiguration fromMap(Map<Object, Object> config) {
        return MelvoTiaClientConfigurationReader.fromMap(config);
    }

    /**
     * Checks run in a fixed order and the first failure throws, so a configuration missing both
     * serverUrl and apiKey reports only the serverUrl problem.
     */
    public void validate() {
        if (disabled) {
            return;
        }
        if (initializationMode == null) {
            throw new InvalidClientConfigurationException("initialization mode should not be null");
        }
        if (refreshMode == null) {
            throw new InvalidClientConfigurationException("refreshMode should not be null");
        }
        // For example, TIMER with a null cycle throws here, while MANUAL with a null cycle goes on
        // to the next check.
        if (!RefreshMode.MANUAL.equals(refreshMode) && refreshCycle == null) {
            throw new InvalidClientConfigurationException("refreshCycle not defined");
        }

        if (serverUrl == null || !serverUrl.startsWith("http")) {
            throw new InvalidClientConfigurationException("serverUrl not well defined");
        }

        if (maxRetries == null) {
            throw new InvalidClientConfigurationException("maxRetries not defined");
        }
        if (retryWaitTime == null) {
            throw new InvalidClientConfigurationException("retryWaitTime not defined");
        }
        // Only null is rejected here; an empty string passes this check.
        if (apiKey == null) {
            throw new InvalidClientConfigurationException("apiKey not defined");
        }
        if (connectionTimeout == null) {
            throw new InvalidClientConfigurationException("connectionTimeout unknown");
        }
        if (readTimeout == null) {
            throw new InvalidClientConfigurationException("readTimeout unknown");
        }

        if (requestConfiguration == null) {
            throw new InvalidClientConfigurationException("requestConfiguration not defined");
        }
        // Runs only after every field of this object has passed, so problems in the request
        // configuration surface last.
        requestConfiguration.validate();
    }

    /**
     * build() calls these helpers only for fields whose builder setter was never called;
     * defaultRecoveryFile yields null, so a built configuration has no recovery file unless one is
     * set.
     */
    private static boolean defaultDisabled() { return false; }
    private static InitializationMode defaultInitializationMode() { return DEFAULT_INITIALIZATION_MODE; }
    private static RefreshMode defaultRefreshMode() { return DEFAULT_REFRESH_MODE; }
    private static Integer defaultRefreshCycle() { return DEFAULT_REFRESH_CYCLE; }
    private static Integer defaultMaxRetries() { return DEFAULT_MAX_RETRIES; }
    private static Integer defaultRetryWaitTime() { return DEFAULT_RETRY_WAIT_TIME; }
    private static Integer defaultConnectionTimeout() { return DEFAULT_CONNECTION_TIMEOUT; }
    private static Integer defaultReadTimeout() { return DEFAULT_READ_TIMEOUT; }
    private static String defaultUserAgent() {
        return "MelvoTiaClient-Core";
    }

    private static String defaultRecoveryFile() {
        return null;
    }

    /**
     * Package-private so instances come from the builder or from code in this package; the
     * argument order must match the call at the end of build().
     */
    MelvoTiaClientConfiguration(String serverUrl, String apiKey, boolean disabled, InitializationMode initializationMode, RefreshMode refreshMode, Integer refreshCycle, Integer maxRetries, Integer retryWaitTime, Integer connectionTimeout, Integer readTimeout, String userAgent, String recoveryFile, ConfigurationRequest requestConfiguration) {
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
        this.disabled = disabled;
        this.initializationMode = initializationMode;
        this.refreshMode = refreshMode;
        this.refreshCycle = refreshCycle;
        this.maxRetries = maxRetries;
        this.retryWaitTime = retryWaitTime;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.userAgent = userAgent;
        this.recoveryFile = recoveryFile;
        this.requestConfiguration = requestConfiguration;
    }

    public static MelvoTiaClientConfigurationBuilder builder() {
        return new MelvoTiaClientConfigurationBuilder();
    }

    /**
     * Each optional field keeps a "Set" flag next to its value, so an explicit null differs from
     * no call: refreshCycle(null) keeps null, which validate then rejects unless the mode is
     * MANUAL, while never calling refreshCycle yields 60_000. serverUrl, apiKey and
     * requestConfiguration have no defaults and stay null unless set.
     */
    public static class MelvoTiaClientConfigurationBuilder {
        private String serverUrl;
        private String apiKey;
        private boolean disabledSet;
        private boolean disabledValue;
        private boolean initializationModeSet;
        private InitializationMode initializationModeValue;
        private boolean refreshModeSet;
        private RefreshMode refreshModeValue;
        private boolean refreshCycleSet;
        private Integer refreshCycleValue;
        private boolean maxRetriesSet;
        private Integer maxRetriesValue;
        private boolean retryWaitTimeSet;
        private Integer retryWaitTimeValue;
        private boolean connectionTimeoutSet;
        private Integer connectionTimeoutValue;
        private boolean readTimeoutSet;
        private Integer readTimeoutValue;
        private boolean userAgentSet;
        private String userAgentValue;
        private boolean recoveryFileSet;
        private String recoveryFileValue;
        private ConfigurationRequest requestConfiguration;

        MelvoTiaClientConfigurationBuilder() {
        }

        public MelvoTiaClientConfigurationBuilder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public MelvoTiaClientConfigurationBuilder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Setting false explicitly and leaving this unset give the same result, because the
         * default is also false.
         */
        public MelvoTiaClientConfigurationBuilder disabled(boolean disabled) {
            this.disabledValue = disabled;
            this.disabledSet = true;
            return this;
        }

        public MelvoTiaClientConfigurationBuilder initializationMode(InitializationMode initializationMode) {
            this.initializationModeValue = initializationMode;
            this.initializationModeSet = true;
            return this;
        }

        public MelvoTiaClientConfigurationBuilder refreshMode(RefreshMode refreshMode) {
            this.refreshModeValue = refreshMode;
            this.refreshModeSet = true;
            return this;
        }

        public MelvoTiaClientConfigurationBuilder refreshCycle(Integer refreshCycle) {
            this.refreshCycleValue = refreshCycle;
            this.refreshCycleSet = true;
            return this;
        }

        public MelvoTiaClientConfigurationBuilder maxRetries(Integer maxRetries) {
            this.maxRetriesValue = maxRetries;
            this.maxRetriesSet = true;
            return this;
        }

        public MelvoTiaClientConfigurationBuilder retryWaitTime(Integer retryWaitTime) {
            this.retryWaitTimeValue = retryWaitTime;
            this.retryWaitTimeSet = true;
            return this;
        }

        public MelvoTiaClientConfigurationBuilder connectionTimeout(Integer connectionTimeout) {
            this.connectionTimeoutValue = connectionTimeout;
            this.connectionTimeoutSet = true;
            return this;
        }

        public MelvoTiaClientConfigurationBuilder readTimeout(Integer readTimeout) {
            this.readTimeoutValue = readTimeout;
            this.readTimeoutSet = true;
            return this;
        }

        public MelvoTiaClientConfigurationBuilder userAgent(String userAgent) {
            this.userAgentValue = userAgent;
            this.userAgentSet = true;
            return this;
        }

        public MelvoTiaClientConfigurationBuilder recoveryFile(String recoveryFile) {
            this.recoveryFileValue = recoveryFile;
            this.recoveryFileSet = true;
            return this;
        }

        /**
         * Stored as passed; build() places this reference in the new configuration, and validate
         * later rejects it if null.
         */
        public MelvoTiaClientConfigurationBuilder requestConfiguration(ConfigurationRequest requestConfiguration) {
            this.requestConfiguration = requestConfiguration;
            return this;
        }

        /**
         * Does not call validate, so an incomplete configuration can be built and fails only when
         * validate runs. Builder fields are only read, so calling build again returns another
         * instance with the same values.
         */
        public MelvoTiaClientConfiguration build() {
            // Each field follows the same pattern: start from the stored value and replace it with
            // the default only when its setter was never called.
            boolean disabledValue = this.disabledValue;
            if (!this.disabledSet)
                disabledValue = MelvoTiaClientConfiguration.defaultDisabled();

            InitializationMode initializationModeValue = this.initializationModeValue;
            if (!this.initializationModeSet)
                initializationModeValue = MelvoTiaClientConfiguration.defaultInitializationMode();

            RefreshMode refreshModeValue = this.refreshModeValue;
            if (!this.refreshModeSet)
                refreshModeValue = MelvoTiaClientConfiguration.defaultRefreshMode();

            Integer refreshCycleValue = this.refreshCycleValue;
            if (!this.refreshCycleSet)
                refreshCycleValue = MelvoTiaClientConfiguration.defaultRefreshCycle();

            Integer maxRetriesValue = this.maxRetriesValue;
            if (!this.maxRetriesSet)
                maxRetriesValue = MelvoTiaClientConfiguration.defaultMaxRetries();

            Integer retryWaitTimeValue = this.retryWaitTimeValue;
            if (!this.retryWaitTimeSet)
                retryWaitTimeValue = MelvoTiaClientConfiguration.defaultRetryWaitTime();

            Integer connectionTimeoutValue = this.connectionTimeoutValue;
            if (!this.connectionTimeoutSet)
                connectionTimeoutValue = MelvoTiaClientConfiguration.defaultConnectionTimeout();

            Integer readTimeoutValue = this.readTimeoutValue;
            if (!this.readTimeoutSet)
                readTimeoutValue = MelvoTiaClientConfiguration.defaultReadTimeout();

            String userAgentValue = this.userAgentValue;
            if (!this.userAgentSet)
                userAgentValue = MelvoTiaClientConfiguration.defaultUserAgent();

            String recoveryFileValue = this.recoveryFileValue;
            if (!this.recoveryFileSet)
                recoveryFileValue = MelvoTiaClientConfiguration.defaultRecoveryFile();

            return new MelvoTiaClientConfiguration(serverUrl, apiKey, disabledValue, initializationModeValue, refreshModeValue, refreshCycleValue, maxRetriesValue, retryWaitTimeValue, connectionTimeoutValue, readTimeoutValue, userAgentValue, recoveryFileValue, requestConfiguration);
        }

        /**
         * Follows the Lombok builder toString format, with "$value" suffixes on the fields that
         * have defaults. Like the configuration's own toString, it leaves out apiKey.
         */
        @Override
        public String toString() {
            return "MelvoTiaClientConfiguration.MelvoTiaClientConfigurationBuilder(serverUrl=" + this.serverUrl + ", disabled$value=" + this.disabledValue + ", initializationMode$value=" + this.initializationModeValue + ", refreshMode$value=" + this.refreshModeValue + ", refreshCycle$value=" + this.refreshCycleValue + ", maxRetries$value=" + this.maxRetriesValue + ", retryWaitTime$value=" + this.retryWaitTimeValue + ", connectionTimeout$value=" + this.connectionTimeoutValue + ", readTimeout$value=" + this.readTimeoutValue + ", userAgent$value=" + this.userAgentValue + ", recoveryFile$value=" + this.recoveryFileValue + ", requestConfiguration=" + this.requestConfiguration + ")";
        }
    }
}
