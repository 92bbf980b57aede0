// Part of the stand-in for the vendor's backend (replaced for local runs and tests).
package com.moengage.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the stub server holds for one app id. The SDK's TEST environment sends "&lt;id&gt;_DEBUG",
 * which is an app id of its own, so test and live data stay apart. Devices, attributes,
 * identities and registrations are keyed by the device's unique id (query_params.unique_id).
 * Getters return copies.
 */
public final class AppData {

    /** One tracked event of a report batch. */
    public record Event(String device, String userId, String name, Map<String, Object> attributes,
                        boolean testDevice) {
    }

    /**
     * The config an app gets until one is set: the account allowed, request gzip on, a resync
     * after an hour. States are "allowed"/"blocked", durations in seconds.
     */
    public static Map<String, Object> defaultConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("a_s", "allowed");
        config.put("gzip", "allowed");
        config.put("r_c_s_i", 3600L);
        config.put("s_log", "blocked");
        config.put("cr_trk", "blocked");
        return config;
    }

    private final String appId;
    private Map<String, Object> config = defaultConfig();
    private final Map<String, byte[]> keys = new HashMap<>();
    private final List<Map<String, Object>> configCalls = new ArrayList<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, Map<String, Object>> userAttributes = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> identities = new LinkedHashMap<>();
    private final Map<String, String> registeredUsers = new LinkedHashMap<>();
    private final List<Map<String, Object>> logs = new ArrayList<>();
    private final Set<String> batchIds = new HashSet<>();

    AppData(String appId) {
        this.appId = appId;
    }

    public String appId() {
        return appId;
    }

    public boolean isTestEnvironment() {
        return appId.endsWith("_DEBUG");
    }

    public synchronized Map<String, Object> config() {
        return new LinkedHashMap<>(config);
    }

    /** Replaces the config the config API answers (keys as the SDK's config parser reads them). */
    public synchronized void setConfig(Map<String, Object> newConfig) {
        config = new LinkedHashMap<>(newConfig);
    }

    public synchronized void putConfig(String key, Object value) {
        config.put(key, value);
    }

    /** Registers the payload encryption key of a key version. */
    public synchronized void registerKey(String keyVersion, byte[] key) {
        keys.put(keyVersion, key.clone());
    }

    synchronized byte[] key(String keyVersion) {
        return keys.get(keyVersion);
    }

    /** The bodies of the config calls. */
    public synchronized List<Map<String, Object>> configCalls() {
        return new ArrayList<>(configCalls);
    }

    /** The last device add / register body per device. */
    public synchronized Map<String, Map<String, Object>> devices() {
        return new LinkedHashMap<>(devices);
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<Event> events(String name) {
        return events.stream().filter(e -> e.name().equals(name)).toList();
    }

    /** The user attributes per device, merged over all batches. */
    public synchronized Map<String, Map<String, Object>> userAttributes() {
        return new LinkedHashMap<>(userAttributes);
    }

    /** The user identities per device (identifiers.user_identities of the batches). */
    public synchronized Map<String, Map<String, Object>> identities() {
        return new LinkedHashMap<>(identities);
    }

    /** The registered (enrolled) devices with the JWToken data they registered with. */
    public synchronized Map<String, String> registeredUsers() {
        return new LinkedHashMap<>(registeredUsers);
    }

    public synchronized List<Map<String, Object>> logs() {
        return new ArrayList<>(logs);
    }

    synchronized void addConfigCall(Map<String, Object> body) {
        configCalls.add(body);
    }

    synchronized void putDevice(String device, Map<String, Object> body) {
        devices.put(device, body);
    }

    /** Remembers a batch's request id; false when it was seen before. */
    synchronized boolean newBatch(String requestId) {
        return requestId == null || requestId.isEmpty() || batchIds.add(requestId);
    }

    synchronized void addEvent(Event event) {
        events.add(event);
    }

    synchronized void mergeUserAttributes(String device, Map<String, Object> attributes) {
        userAttributes.computeIfAbsent(device, d -> new LinkedHashMap<>()).putAll(attributes);
    }

    synchronized void mergeIdentities(String device, Map<String, Object> identity) {
        identities.computeIfAbsent(device, d -> new LinkedHashMap<>()).putAll(identity);
    }

    synchronized void register(String device, String data) {
        registeredUsers.put(device, data);
    }

    synchronized boolean unregister(String device) {
        return registeredUsers.remove(device) != null;
    }

    synchronized void addLog(Map<String, Object> log) {
        logs.add(log);
    }

    /**
     * Removes a user's data: the device with that unique id, or the devices whose events carry
     * that user id or whose attributes hold it as USER_ATTRIBUTE_UNIQUE_ID. Returns the devices.
     */
    synchronized Set<String> deleteUser(String id) {
        Set<String> gone = new HashSet<>();
        if (devices.containsKey(id) || registeredUsers.containsKey(id)) gone.add(id);
        for (Event e : events) if (id.equals(e.userId()) || id.equals(e.device())) gone.add(e.device());
        userAttributes.forEach((d, a) -> {
            if (id.equals(d) || id.equals(String.valueOf(a.get("USER_ATTRIBUTE_UNIQUE_ID")))) gone.add(d);
        });
        events.removeIf(e -> gone.contains(e.device()) || id.equals(e.userId()));
        devices.keySet().removeAll(gone);
        userAttributes.keySet().removeAll(gone);
        identities.keySet().removeAll(gone);
        registeredUsers.keySet().removeAll(gone);
        return gone;
    }
}
