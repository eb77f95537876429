package com.melvotia.client;

import com.melvotia.shared.model.ConfigValueDto;
import com.melvotia.shared.model.ConfigurationEntryRequestDto;
import com.melvotia.shared.model.ConfigurationRequestDto;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Client to retrieve properties via key at runtime. The properties are cached
 * and fetched again depending on the configured initialization and refresh mode.
 */
public class MelvoTiaClient {

    private final Logger logger = new Logger(MelvoTiaClient.class);
    private RefreshMode refreshMode = RefreshMode.MANUAL;
    private volatile CountDownLatch refreshLatch = new CountDownLatch(1);
    private boolean initialized = false;
    /* Refresh cycle time in milliseconds. Configured cycles below 1000 are ignored */
    private int refresh = 60000;
    /* Try fetching up to 3 times */
    private int maxRetries = 2;
    /* Wait 2 seconds between retries */
    private int retryWaitTime = 2000;
    private MelvoTiaRestClient melvoTiaRestClient;
    /* Timestamp of last synchronization with the server */
    private long lastSynchronization = 0L;
    private ConfigurationRequestDto configurationRequest;
    private volatile Map<String, ConfigValueDto> values = Collections.emptyMap();

    private Timer timer;
    /* Time the current timer was set up, so a restored timer gets two cycles of its own */
    private long timerStart = 0L;
    /* Daemon thread like the timer's, so an idle client does not keep the JVM alive */
    private ExecutorService executor = Executors.newFixedThreadPool(1, task -> {
        Thread thread = new Thread(task, "config-init");
        thread.setDaemon(true);
        return thread;
    });
    private Set<KeyUpdateListener> keyUpdateListeners = new CopyOnWriteArraySet<>();

    /**
     * Creates new client with the given configuration
     * @param melvoTiaClientConfiguration configuration of the client
     */
    public MelvoTiaClient(MelvoTiaClientConfiguration melvoTiaClientConfiguration) throws InvalidConfigurationException {
        melvoTiaClientConfiguration.validate();
        this.configurationRequest = melvoTiaClientConfiguration.getRequestConfiguration();
        // A count of 0 means no fetch is in progress. The first refreshValues call is not skipped,
        // and await returns at once.
        this.refreshLatch = new CountDownLatch(0);
        // These limits apply before the eager fetch below, so that fetch runs with the configured
        // retry count and wait. Cycles under 1000 ms keep the default of 60000.
        if(melvoTiaClientConfiguration.getRefreshCycle() != null && melvoTiaClientConfiguration.getRefreshCycle() >= 1000) {
            this.refresh = melvoTiaClientConfiguration.getRefreshCycle();
        }
        // Only 0 to 9 is taken. The number of tries is maxRetries + 1, so 2 gives 3 tries.
        if(melvoTiaClientConfiguration.getMaxRetries() != null && melvoTiaClientConfiguration.getMaxRetries() >= 0 && melvoTiaClientConfiguration.getMaxRetries() < 10) {
            this.maxRetries = melvoTiaClientConfiguration.getMaxRetries();
        }
        // Only 0 to 120000 ms is taken. Other values keep the 2000 ms default.
        if(melvoTiaClientConfiguration.getRetryWaitTime() != null && melvoTiaClientConfiguration.getRetryWaitTime() >= 0 && melvoTiaClientConfiguration.getRetryWaitTime() <= 120000) {
            this.retryWaitTime = melvoTiaClientConfiguration.getRetryWaitTime();
        }
        // A disabled client has no REST client and never fetches, so the value map stays empty.
        if(melvoTiaClientConfiguration.isDisabled()) {
            this.refreshMode = RefreshMode.NEVER;
        } else {
            this.melvoTiaRestClient = new MelvoTiaRestClient(melvoTiaClientConfiguration.getServerUrl(), melvoTiaClientConfiguration.getApiKey(), melvoTiaClientConfiguration.getConnectionTimeout(),melvoTiaClientConfiguration.getReadTimeout());
            this.refreshMode = melvoTiaClientConfiguration.getRefreshMode();
            switch (melvoTiaClientConfiguration.getInitializationMode()) {
                case EAGER:
                    initializeValues();
                    break;
                case EAGER_ASYNC:
                    executor.submit(this::initializeValues);
                    break;
                case LAZY:
                    // Do nothing
                    break;
                default:
                    throw new IllegalArgumentException("Initialization mode '" + melvoTiaClientConfiguration.getInitializationMode() + "' not known");
            }
        }

        if(RefreshMode.TIMER.equals(refreshMode)) {
            // Refresh values periodically
            this.setupTimer();
        }
    }

    private synchronized void setupTimer() {
        // A restored timer replaces the old one, which is cancelled so its thread ends.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer("config-reload-timer", true);
        this.timerStart = System.currentTimeMillis();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isRefreshNeeded()) {
                    refreshValues();
                }
            }
        }, refresh, refresh);
    }

    /**
     * Triggers re-fetching of values.
     * Fetching will only be started if this is not in progress yet.
     * @return true if values were fetched, false if fetching is prevented, in progress or failed
     * @throws InvalidConfigurationException when client configuration is not valid
     */
    private boolean refreshValues() {
        // Fetch values only, if
        // * If fetching has not be prevented
        // * Fetching is not in progress
        if (RefreshMode.NEVER.equals(refreshMode)) {
            logger.debug("Refresh prevented. No refresh");
            return false;
        }

        // A count of 1 means another fetch holds the latch. This call returns false, and callers
        // that need values wait on the latch. Check and replace run under one lock.
        synchronized (this) {
            if(refreshLatch.getCount() == 1) {
                logger.debug("Fetch already in progress. Ignored.");
                return false;
            }
            this.refreshLatch = new CountDownLatch(1);
        }
        try {
            String requestUrl = melvoTiaRestClient.getRequestUrl();
            logger.debug("Start fetching values from '{}'", requestUrl);
            int tryCount = 1;
            // Tries run from 1 to maxRetries + 1. With maxRetries 2 these are tries 1, 2 and 3.
            while(tryCount <= maxRetries + 1) {
                try {
                    Map<String, ConfigValueDto> oldValues = this.values;
                    // The whole map is swapped in one write to a volatile field, so readers see
                    // either the old map or the new one.
                    this.values = melvoTiaRestClient.getProperties(configurationRequest);
                    // Listeners are told before lastSynchronization moves forward.
                    notifyUpdates(oldValues, values);
                    lastSynchronization = System.currentTimeMillis();
                    return true;
                } catch (RequestTimedOutException | TechnicalException timeoutException) {
                    logger.warn("Could not fetch values from '" + requestUrl + "'. Retry again", timeoutException);
                    tryCount++;
                    try {
                        // The wait also follows the last failed try, before the loop ends.
                        Thread.sleep(retryWaitTime);
                    } catch (InterruptedException interruptedException) {
                        // An interrupt is only logged, and the retry loop goes on.
                        logger.warn("Thread interrupted. Retry fetching values");
                    }
                }
                catch (ConfigurationValueServerHttpStatusException statusException) {
                    // A 5xx answer is not retried. Codes 401, 403, 404 and other 3xx/4xx throw,
                    // and codes below 300 throw IllegalStateException.
                    if(statusException.getStatusCode() >= 500) {
                        // 5XX
                        logger.warn("Could not fetch values from '" + requestUrl + "'. Got error '" + statusException.getStatusCode() + "'", statusException);
                        return false;
                    }
                    else if(statusException.getStatusCode() == 401 ) {
                        throw new InvalidConfigurationException("URL '" + requestUrl + "' could not be fetched. Not authorized.");
                    }
                    else if(statusException.getStatusCode() == 403) {
                        throw new InvalidConfigurationException("URL '" + requestUrl + "' could not be fetched. Invalid credentials.");
                    }
                    else if(statusException.getStatusCode() == 404) {
                        // 404
                        throw new InvalidConfigurationException("URL '" + requestUrl + "' could not be fetched. URL not served.");
                    }
                    else if(statusException.getStatusCode() >= 300) {
                        // 3XX, other 4XX
                        throw new InvalidConfigurationException("URL '" + requestUrl + "' could not be fetched. Invalid parameters.");
                    } else {
                        logger.error("Got status code '" + statusException.getStatusCode() + "' which have not be handled");
                        throw new IllegalStateException("Not supported status code '" + statusException.getStatusCode() + "'");
                    }
                }
            }
            logger.info("Could not fetch values from '{}' within '{}' tries with wait time '{}'", requestUrl, maxRetries + 1, retryWaitTime);
            return false;

        } finally {
            logger.debug("Fetching values finished");
            // Runs on success, failure and throw alike, so threads blocked in await are always
            // released.
            refreshLatch.countDown();
        }
    }

    /**
     * Notifies all updates for the given changed values
     * @param oldValues values before the refresh
     * @param values values after the refresh
     */
    private void notifyUpdates(Map<String, ConfigValueDto> oldValues, Map<String, ConfigValueDto> values) {
        // Only keys from the old map are checked. A key is reported when it is gone or its last
        // update changed. Keys that are new in this refresh are not reported, so the first load
        // from the empty map reports nothing.
        Set<String> keys = oldValues.keySet();
        Set<String> updatedKeys = new HashSet<>();
        for( String key : keys) {
            ConfigValueDto oldValue = oldValues.get(key);
            ConfigValueDto newValue = values.get(key);
            if(newValue == null || !oldValue.getLastUpdateAsString().equals(newValue.getLastUpdateAsString()) ) {
                updatedKeys.add(key);
            }
        }
        if(updatedKeys.size() > 0) {
            logger.info("New values received for keys: '{}'", String.join("','", updatedKeys));
            Set<String> updatedKeysUnmodifiable = Collections.unmodifiableSet(updatedKeys);
            keyUpdateListeners.forEach(listener -> listener.onUpdatedKeys(updatedKeysUnmodifiable));
        }
    }

    /**
     * Adds given listener to client. The listener will receive
     * a notification, when a key is updated.
     *
     * @param listener Listener to add
     * @return true if listener was not present yet
     */
    public boolean subscribe(KeyUpdateListener listener) {
        // The listener set is a set, so adding the same listener twice keeps one entry.
        return keyUpdateListeners.add(listener);
    }

    /**
     * Removes given listener
     *
     * @param listener Listener to remove
     * @return true if listener was present
     */
    public boolean unsubscribe(KeyUpdateListener listener) {
        return keyUpdateListeners.remove(listener);
    }

    /**
     * Shutdown the client.
     * Client cannot be used after shutdown. Any timer will be stopped.
     */
    public void shutdown() {
        // With NEVER, refreshValues returns false, so cached values stay as they are and are still
        // served.
        this.refreshMode = RefreshMode.NEVER;
        if(timer != null) {
            timer.cancel();
        }
        executor.shutdown();
    }

    /**
     * Get value map. The config server is asked lazily if values are not available yet
     * or the lifetime has reached.
     * @return Map, never null
     */
    private Map<String, ConfigValueDto> getValueMap() {
        // Order matters: the first load must be done before the age check decides whether to
        // reload.
        initializeValues();
        checkAndReload();
        return values;
    }

    private void initializeValues() {
        // initialized is set only after a successful fetch, so a failed first load is tried again
        // on the next read.
        if (!initialized) {
            // Initialized state means, the cache
            // is successfully initialized from
            // config server at least once
            boolean initializingSuccessful = refreshValues();

            if (initializingSuccessful) {
                initialized = true;
            }

            // If fetching values aborted, fetching is in progress by a thread.
            // Wait until the thread finished fetching.
            try {
                // Waits for a fetch started by another thread, such as the EAGER_ASYNC task, so
                // the map is filled before it is read.
                refreshLatch.await();
            } catch (InterruptedException interruptedException) {
                logger.warn("Thread interrupted. Maybe values are not yet ready.");
            }
        }
    }

    private void checkAndReload() {
        if (isRefreshNeeded()) {
            // Start new fetch only, when we are in lazy loading mode
            // and no timer is in place
            if (RefreshMode.LAZY.equals(refreshMode)) {
                // The LAZY mode fetches in the calling thread. TIMER leaves fetching to the timer
                // task.
                boolean initializingSuccessful = refreshValues();
                if (!initializingSuccessful) {
                    // If fetching values aborted, fetching is in progress by a thread.
                    // Wait until the thread finished fetching.
                    try {
                        refreshLatch.await();
                    } catch (InterruptedException interruptedException) {
                        logger.warn("Thread interrupted.");
                    }
                }
            } else if (RefreshMode.TIMER.equals(refreshMode)) {
                // The timer counts as dead after two cycles without a sync since it was set up,
                // which is 120000 ms at the default cycle, and a new one is set up.
                if (Math.max(lastSynchronization, timerStart) + refresh  + refresh < System.currentTimeMillis()) {
                    logger.warn("Timer seems to be dead. Restore");
                    setupTimer();
                }
            }
        }
    }

    private boolean isRefreshNeeded() {
        // Counts as due 100 ms early, so a timer run right at the cycle boundary still refreshes.
        // A sync at t with a 60000 ms cycle is due after t + 59900.
        return lastSynchronization + refresh - 100 < System.currentTimeMillis();
    }

    /**
     * Retrieves a String value for the given key.
     *
     * @param key identifies the configuration value to get.
     * @return the value. May be null
     */
    public String getString(String key) {
        ConfigValueDto configValueDto = getValueMap().get(key);
        return configValueDto != null ? configValueDto.getValue() : null;
    }

    /**
     * Retrieves an Integer value for the given key.
     *
     * @param key identifies the configuration value to get.
     * @return the value. May be null
     */
    public Integer getInteger(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }

        // A present non-integer value throws NumberFormatException.
        return Integer.valueOf(value);
    }

    /**
     * Retrieve set of active keys
     *
     * @return set of keys, never null
     */
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(getValueMap().keySet());
    }

    /**
     * Returns the current properties.
     *
     * @return a map of properties, never null
     */
    public Map<String, String> getProperties() {
        return getValueMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getValue()));
    }

    /**
     * Returns the current value with the extended informations
     *
     * @return a map of values, never null
     */
    public Map<String, ConfigValueDto> getValues() {
        return Collections.unmodifiableMap(getValueMap());
    }

    /**
     * Forces client to refresh all values now
     */
    public void forcedRefresh() {
        this.refreshValues();
    }

    public String getName() {
        // The result has the form url:group1,group2:environment. A disabled client has no REST
        // client and may have no request.
        if (melvoTiaRestClient == null) {
            return "disabled";
        }
        return this.getMelvoTiaRestClient().getRequestUrl() + ":" + this.getConfigurationRequest().getConfigurations().stream().map(ConfigurationEntryRequestDto::getConfigurationGroupKey).collect(Collectors.joining(",")) + ":" + this.getConfigurationRequest().getEnvironmentKey();
    }

    public Logger getLogger() {
        return logger;
    }

    public RefreshMode getRefreshMode() {
        return refreshMode;
    }

    public CountDownLatch getRefreshLatch() {
        return refreshLatch;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getRefresh() {
        return refresh;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getRetryWaitTime() {
        return retryWaitTime;
    }

    public MelvoTiaRestClient getMelvoTiaRestClient() {
        return melvoTiaRestClient;
    }

    public long getLastSynchronization() {
        return lastSynchronization;
    }

    public ConfigurationRequestDto getConfigurationRequest() {
        return configurationRequest;
    }

    public Timer getTimer() {
        return timer;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Set<KeyUpdateListener> getKeyUpdateListeners() {
        return keyUpdateListeners;
    }

    public void setRefreshMode(RefreshMode refreshMode) {
        this.refreshMode = refreshMode;
    }

    public void setRefresh(int refresh) {
        this.refresh = refresh;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setRetryWaitTime(int retryWaitTime) {
        this.retryWaitTime = retryWaitTime;
    }
}
