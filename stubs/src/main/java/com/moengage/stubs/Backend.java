// Part of the stand-in for the vendor's backend (replaced for local runs and tests).
package com.moengage.stubs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The endpoints of the backend: each answer is computed from the request and the state kept per
 * app id (see {@link AppData}) and the device tokens issued here. Bodies arrive decoded (gunzipped,
 * decrypted); answers are plain JSON text, encrypted by the server when the request was.
 */
final class Backend {

    /** An answer: HTTP status and JSON text (never empty: the SDK needs a body on errors). */
    record Answer(int status, String text) {
    }

    static final String CONFIG = "/v3/sdkconfig/android/";
    static final String DEVICE_ADD = "/v2/sdk/device/";
    static final String REPORT_ADD = "/v2/sdk/report/";
    static final String TEST_REPORT_ADD = "/integration/send_report_add_call";
    static final String LOGS = "/v1/sdk_logging/android/";
    static final String AUTHENTICATE = "/gatekeepersdk/v1/authenticate";
    static final String VERIFY = "/gatekeepersdk/v1/verify";
    static final String ENROL = "/v2/device/enrol/";
    static final String DEROL = "/v2/device/derol/";
    static final String DELETE_USER = "/v1/sdk/customer/delete";
    static final String AUTHORITY = "/v1/authority";

    private static final String[] APP_PATHS = {CONFIG, DEVICE_ADD, REPORT_ADD, LOGS, ENROL, DEROL};

    private final Map<String, AppData> apps = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong tokenCount = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private volatile String authority = "";

    AppData app(String appId) {
        return apps.computeIfAbsent(appId, AppData::new);
    }

    void authority(String selfAuthority) {
        authority = selfAuthority;
    }

    Set<String> tokens() {
        return Set.copyOf(tokens);
    }

    void revokeToken(String token) {
        tokens.remove(token);
    }

    void reset() {
        apps.clear();
        tokens.clear();
    }

    /** The app id: the last path segment of the app endpoints, else the MOE-APPKEY header. */
    static String appIdOf(String path, Map<String, String> headers) {
        for (String prefix : APP_PATHS) {
            if (path.startsWith(prefix)) return path.substring(prefix.length());
        }
        return headers.getOrDefault("MOE-APPKEY", "");
    }

    Answer answer(String method, String path, String appId, Map<String, String> headers,
                  Map<String, Object> body) {
        if (path.equals(VERIFY)) {
            return "GET".equals(method) ? verify(headers) : error(405, method + " not allowed");
        }
        if (!"POST".equals(method)) return error(405, method + " not allowed");
        if (path.equals(AUTHENTICATE)) return authenticate(body);
        if (path.equals(AUTHORITY)) return authorities(body);
        String token = bearer(headers);
        if (token != null && !tokens.contains(token)) return error(401, "invalid or revoked token");
        if (appId.isEmpty()) {
            boolean known = path.equals(TEST_REPORT_ADD) || path.equals(DELETE_USER)
                    || Arrays.stream(APP_PATHS).anyMatch(path::startsWith);
            return known ? error(400, "app id missing") : error(404, "no endpoint " + path);
        }
        AppData app = app(appId);
        if (path.startsWith(CONFIG)) {
            app.addConfigCall(body);
            return new Answer(200, Json.write(app.config()));
        }
        if (path.startsWith(DEVICE_ADD)) {
            String device = deviceOf(body);
            boolean known = app.devices().containsKey(device);
            app.putDevice(device, body);
            return ok("status", "success", "device", device, "new", !known);
        }
        if (path.startsWith(REPORT_ADD)) return reportAdd(app, headers, body, false);
        if (path.equals(TEST_REPORT_ADD)) return reportAdd(app, headers, body, true);
        if (path.startsWith(LOGS)) return logs(app, body);
        if (path.startsWith(ENROL) || path.startsWith(DEROL)) {
            return registration(app, headers, body, path.startsWith(ENROL));
        }
        if (path.equals(DELETE_USER)) return deleteUser(app, body);
        return error(404, "no endpoint " + path);
    }

    private Answer reportAdd(AppData app, Map<String, String> headers, Map<String, Object> body,
                             boolean testDevice) {
        if (!(body.get("viewsInfo") instanceof List<?> views)) return error(400, "viewsInfo missing");
        if (!app.newBatch(headers.get("MOE-REQUEST-ID"))) return ok("status", "duplicate", "accepted", 0);
        String device = deviceOf(body);
        Map<String, Object> identifiers = object(body.get("identifiers"));
        String userId = text(identifiers.get("moe_user_id"));
        Map<String, Object> identity = object(identifiers.get("user_identities"));
        if (!identity.isEmpty()) app.mergeIdentities(device, identity);
        int accepted = 0;
        for (Object item : views) {
            Map<String, Object> view = object(item instanceof String s ? Json.parse(s) : item);
            String name = text(view.get("EVENT_ACTION"));
            if (name == null) continue;
            Map<String, Object> attributes = new LinkedHashMap<>(object(view.get("EVENT_ATTRS")));
            attributes.putAll(object(view.get("EVENT_ATTRS_CUST")));
            app.addEvent(new AppData.Event(device, userId, name, attributes, testDevice));
            if (name.equals("EVENT_ACTION_USER_ATTRIBUTE")) app.mergeUserAttributes(device, attributes);
            accepted++;
        }
        return ok("status", "success", "accepted", accepted);
    }

    private Answer logs(AppData app, Map<String, Object> body) {
        if (!(body.get("logs") instanceof List<?> logs)) return error(400, "logs missing");
        for (Object log : logs) app.addLog(object(log));
        return ok("status", "success", "stored", logs.size());
    }

    private Answer registration(AppData app, Map<String, String> headers, Map<String, Object> body,
                                boolean enrol) {
        String data = headers.get("JWToken");
        if (data == null || data.isBlank()) return error(403, "JWToken missing");
        String device = deviceOf(body);
        if (enrol) {
            app.register(device, data);
            app.putDevice(device, body);
            return ok("status", "registered", "device", device);
        }
        if (!app.unregister(device)) return error(403, "device " + device + " is not registered");
        return ok("status", "unregistered", "device", device);
    }

    private Answer deleteUser(AppData app, Map<String, Object> body) {
        String id = firstText(body.get("identity_value"), body.get("unique_id"),
                object(body.get("query_params")).get("unique_id"));
        if (id == null) return error(400, "identity_value missing");
        List<String> devices = new ArrayList<>(app.deleteUser(id));
        return ok("message", "user deleted", "devices", devices);
    }

    private Answer authenticate(Map<String, Object> body) {
        if (text(body.get("data")) == null) return error(400, "data missing");
        String token = "tok-" + tokenCount.incrementAndGet() + "-" + Long.toHexString(random.nextLong());
        tokens.add(token);
        return ok("data", token);
    }

    private Answer verify(Map<String, String> headers) {
        String token = bearer(headers);
        if (token == null || !tokens.contains(token)) return error(401, "invalid or revoked token");
        return ok("status", "valid");
    }

    private Answer authorities(Map<String, Object> body) {
        String dataCenter = text(body.get("data_center"));
        if (dataCenter == null) return error(400, "data_center missing");
        Object blocked = body.get("blocked_authorities");
        List<String> list = new ArrayList<>();
        if (!(blocked instanceof List<?> b && b.contains(authority))) list.add(authority);
        return new Answer(200, Json.write(Map.of(dataCenter, list)));
    }

    /** The device: query_params.unique_id, else query_params.device_unique_id, else DEVICE_ID. */
    private static String deviceOf(Map<String, Object> body) {
        Map<String, Object> params = object(body.get("query_params"));
        String id = firstText(params.get("unique_id"), params.get("device_unique_id"), body.get("DEVICE_ID"));
        return id == null ? "unknown" : id;
    }

    private static String bearer(Map<String, String> headers) {
        String value = headers.get("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : null;
    }

    /** A map, a JSON object string parsed, or empty. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        if (value instanceof String s && s.trim().startsWith("{")) value = Json.parse(s);
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    private static String text(Object value) {
        return value == null || value.toString().isBlank() ? null : value.toString();
    }

    private static String firstText(Object... values) {
        for (Object value : values) if (text(value) != null) return text(value);
        return null;
    }

    /** A 200 answer from key, value pairs. */
    private static Answer ok(Object... pairs) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return new Answer(200, Json.write(json));
    }

    static Answer error(int status, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", status);
        error.put("message", message);
        return new Answer(status, Json.write(Map.of("error", error)));
    }
}
