/*
 * Turns a properties stream, a YAML stream or a raw map into a client configuration by one path:
 * both stream readers reduce their input to a map of dotted keys and hand it to fromMap. fromMap
 * fills the client builder and the nested request builder only for keys whose value is not null.
 * Group keys may come as a list or as one comma-separated string, and they are placed before the
 * fully described configuration entries. Values that do not parse as the expected number, enum or
 * date-time make the matching parse call throw.
 */
package com.melvotia.client;

import static com.melvotia.client.MelvoTiaClientConfiguration.*;

import com.melvotia.shared.model.ConfigurationEntryRequestDto;
import com.melvotia.shared.model.ConfigurationRequestDto;
import com.melvotia.shared.model.IllegalConfigurationException;
import com.melvotia.shared.model.VersionedConfigurationGroupSelectionMode;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads a client configuration from properties, YAML or a map, using the MELVOTIA_CLIENT_* keys of
 * {@link MelvoTiaClientConfiguration}. Absent keys keep the builder's defaults.
 */
public class MelvoTiaClientConfigurationReader {

    private MelvoTiaClientConfigurationReader() {
    }

    public static MelvoTiaClientConfiguration fromProperties(InputStream inputStream) {
        Properties properties = new Properties();
        // Try-with-resources closes the caller's stream whether loading succeeds or not. An
        // IOException becomes IllegalConfigurationException, which carries only its message.
        try (inputStream) {
            properties.load(inputStream);
        } catch (IOException ioException) {
            throw new IllegalConfigurationException("Could not read configuration: " + ioException.getMessage());
        }
        // Properties.load produces only string keys and values, so every value reaches fromMap as
        // text.
        return fromMap(new HashMap<>(properties));
    }

    /**
     * Nested maps become dotted keys, so "melvotia: client: serverUrl:" is read as
     * "melvotia.client.serverUrl". Lists stay values.
     */
    public static MelvoTiaClientConfiguration fromYaml(InputStream inputStream) {
        Map<Object, Object> config = new HashMap<>();
        try (inputStream) {
            // An empty YAML document loads as null, which leaves the map empty and so yields a
            // configuration of defaults.
            Map<?, ?> yaml = new Yaml().load(inputStream);
            if (yaml != null) {
                flatten("", yaml, config);
            }
        } catch (IOException ioException) {
            throw new IllegalConfigurationException("Could not read configuration: " + ioException.getMessage());
        }
        return fromMap(config);
    }

    private static void flatten(String prefix, Map<?, ?> yaml, Map<Object, Object> config) {
        yaml.forEach((key, value) -> {
            if (value instanceof Map) {
                // Each nesting level adds its key and a dot to the prefix, so a: {b: {c: 1}}
                // yields "a.b.c" mapped to 1. Lists are not maps, so they stay whole values; this
                // is how configurationGroupKeys and configurations can arrive as lists.
                flatten(prefix + key + ".", (Map<?, ?>) value, config);
            } else {
                config.put(prefix + key, value);
            }
        });
    }

    public static MelvoTiaClientConfiguration fromMap(Map<Object, Object> config) {
        MelvoTiaClientConfiguration.MelvoTiaClientConfigurationBuilder builder = MelvoTiaClientConfiguration.builder();
        ifPresent(config, MELVOTIA_CLIENT_SERVERURL, builder::serverUrl);
        ifPresent(config, MELVOTIA_CLIENT_APIKEY, builder::apiKey);
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text sets
        // false rather than failing.
        ifPresent(config, MELVOTIA_CLIENT_DISABLED, value -> builder.disabled(Boolean.parseBoolean(value)));
        // valueOf needs the exact constant name, such as LAZY, and throws IllegalArgumentException
        // for anything else.
        ifPresent(config, MELVOTIA_CLIENT_INITIALIZATIONMODE, value -> builder.initializationMode(InitializationMode.valueOf(value)));
        ifPresent(config, MELVOTIA_CLIENT_REFRESHMODE, value -> builder.refreshMode(RefreshMode.valueOf(value)));
        ifPresent(config, MELVOTIA_CLIENT_REFRESHCYCLE, value -> builder.refreshCycle(Integer.valueOf(value)));
        ifPresent(config, MELVOTIA_CLIENT_MAXRETRIES, value -> builder.maxRetries(Integer.valueOf(value)));
        ifPresent(config, MELVOTIA_CLIENT_RETRYWAITTIME, value -> builder.retryWaitTime(Integer.valueOf(value)));
        ifPresent(config, MELVOTIA_CLIENT_CONNECTIONTIMEOUT, value -> builder.connectionTimeout(Integer.valueOf(value)));
        ifPresent(config, MELVOTIA_CLIENT_READTIMEOUT, value -> builder.readTimeout(Integer.valueOf(value)));

        ConfigurationRequestDto.ConfigurationRequestDtoBuilder request = ConfigurationRequestDto.builder();
        ifPresent(config, MELVOTIA_CLIENT_TENANTKEY, request::tenantKey);
        ifPresent(config, MELVOTIA_CLIENT_ENVIRONMENTKEY, request::environmentKey);
        ifPresent(config, MELVOTIA_CLIENT_CONTEXT, request::context);
        ifPresent(config, MELVOTIA_CLIENT_VERSION, request::version);
        // YAML reads an unquoted timestamp as a Date in UTC
        Object dateTime = config.get(MELVOTIA_CLIENT_DATETIME);
        // Converting the Date at UTC gives back the same wall-clock time the YAML text showed. An
        // ISO text such as 2026-12-01T10:15:30, as read from properties, goes to
        // LocalDateTime.parse instead.
        if (dateTime instanceof Date) {
            request.dateTime(LocalDateTime.ofInstant(((Date) dateTime).toInstant(), ZoneOffset.UTC));
        } else {
            ifPresent(config, MELVOTIA_CLIENT_DATETIME, value -> request.dateTime(LocalDateTime.parse(value)));
        }

        List<ConfigurationEntryRequestDto> configurations = new LinkedList<>();
        Object groupKeys = config.get(MELVOTIA_CLIENT_CONFIGURATIONGROUPKEYS);
        // A YAML list is used as it is. Any other non-null value is split on commas, so "demo,
        // colors" gives "demo" and " colors", which are trimmed below to "demo" and "colors". A
        // missing key yields no group entries.
        List<?> keys = groupKeys instanceof List ? (List<?>) groupKeys
                : groupKeys == null ? List.of() : Arrays.asList(String.valueOf(groupKeys).split(","));
        for (Object key : keys) {
            // Blank pieces, such as those from "demo,,colors" or a trailing comma, are skipped
            // instead of becoming entries with an empty key.
            if (!String.valueOf(key).isBlank()) {
                configurations.add(ConfigurationEntryRequestDto.builder().configurationGroupKey(String.valueOf(key).trim()).build());
            }
        }
        Object entries = config.get(MELVOTIA_CLIENT_CONFIGURATIONS);
        if (entries instanceof List) {
            for (Object entry : (List<?>) entries) {
                // Each list element must be a map. Its keys go through the same ifPresent rules,
                // so an absent version number or selection mode is left to the entry builder.
                Map<Object, Object> entryMap = new HashMap<>((Map<?, ?>) entry);
                ConfigurationEntryRequestDto.ConfigurationEntryRequestDtoBuilder entryBuilder = ConfigurationEntryRequestDto.builder();
                ifPresent(entryMap, "configurationGroupKey", entryBuilder::configurationGroupKey);
                ifPresent(entryMap, "configurationGroupVersionNumber", value -> entryBuilder.configurationGroupVersionNumber(Integer.valueOf(value)));
                ifPresent(entryMap, "selectionMode", value -> entryBuilder.selectionMode(VersionedConfigurationGroupSelectionMode.valueOf(value)));
                configurations.add(entryBuilder.build());
            }
        }
        // The list is always set, and it is empty when neither group key source is given.
        request.configurations(configurations);

        return builder.requestConfiguration(request.build()).build();
    }

    /**
     * Hands the value's text to the setter; an absent or null value leaves the builder's default.
     */
    private static void ifPresent(Map<Object, Object> config, String key, Consumer<String> setter) {
        // Trimming drops spaces left around a value, such as trailing blanks at the end of a
        // properties line.
        Object value = config.get(key);
        if (value != null) {
            setter.accept(String.valueOf(value).trim());
        }
    }
}
