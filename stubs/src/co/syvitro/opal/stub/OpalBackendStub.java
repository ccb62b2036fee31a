// Stand-in for the Opal SDK's backend, used by the tests and the example host app; the real server is not available.
package co.syvitro.opal.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * In-memory HTTP backend answering the endpoints of EndPoints.kt under "http://127.0.0.1:port/endpoints/v2/",
 * the SDK's BASE_URL for the environment DesCipher.encrypt(domain()).
 * Every request is a POST with a JSON object body, signed as TBOpalJsonObjectRequest does:
 * Authorization = key + "=" + Base64(HMAC-SHA256(secret, host[:port] + path + body)).
 * Timestamps it produces (createdAt, server_time, readAt, deletedAt) are in seconds.
 */
public final class OpalBackendStub {

    /** One request as received, with the answer given. */
    public static final class Received {
        public final String method, path, appKey, body, response;
        public final int status;
        Received(String method, String path, String appKey, String body, int status, String response) {
            this.method = method; this.path = path; this.appKey = appKey; this.body = body;
            this.status = status; this.response = response;
        }
        @Override public String toString() { return method + " " + path + " -> " + status + " " + response; }
    }

    /** An inbox message as the operator's console would create it (fields as InboxManager.parseInboxItem reads them). */
    public static final class InboxCampaign {
        public String ownerType = "device";   // "device" (ownerId = entity_id) or "user" (ownerId = user_id)
        public String ownerId, campaignId, title, text, imageUrl, url, action, extraJson;
        public long createdAt, expiresAt, readAt, deletedAt;
        public int category, actionType;
        public Integer campaignSubtype;
    }

    private static final class App { String key, secret; Map<String, Object> features; }
    private static final class Device { String appKey; long createdAt; Map<String, Object> info; }
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Set<String>> users = new LinkedHashMap<>();      // user_id -> entity_ids
    private final Set<String> anonymousUsers = new LinkedHashSet<>();
    private final Map<String, String> activeUsers = new LinkedHashMap<>();     // entity_id -> user_id
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, Boolean> pushEnabled = new LinkedHashMap<>();
    private final Map<String, List<Object>> preferences = new LinkedHashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<InboxCampaign> inbox = new ArrayList<>();
    private final List<Received> received = new ArrayList<>();
    private volatile boolean failing;
    private volatile int failStatus = 500;
    private HttpServer server;
    private ExecutorService pool;

    // ---------------------------------------------------------------- lifecycle

    public synchronized OpalBackendStub start() throws IOException { return start(0); }

    public synchronized OpalBackendStub start(int port) throws IOException {
        if (server != null) return this;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        pool = null;
    }

    public synchronized int port() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    /** The domain the SDK's environment setting names; the SDK adds "/endpoints/v2/". */
    public String domain() { return "http://127.0.0.1:" + port(); }

    public String baseUrl() { return domain() + PREFIX; }

    private static final String PREFIX = "/endpoints/v2/";

    /** While on, every request is answered with the fail status (500 unless set otherwise) and nothing is stored. */
    public void setFailing(boolean failing) { this.failing = failing; }

    public void setFailStatus(int status) { this.failStatus = status; }

    // ---------------------------------------------------------------- configuration (operator's console)

    /** featuresJson: the object sent as configuration.features, e.g. {"push":1,"report_usage":1,"macro_location":0,"inapp":1}; null = all 1. */
    public synchronized void addApplication(String key, String secret, String featuresJson) {
        App a = new App();
        a.key = key; a.secret = secret;
        a.features = parseFeatures(featuresJson);
        apps.put(key, a);
    }

    public synchronized void setFeatures(String key, String featuresJson) {
        App a = apps.get(key);
        if (a == null) throw new IllegalArgumentException("unknown application " + key);
        a.features = parseFeatures(featuresJson);
    }

    public synchronized InboxCampaign addInboxCampaign(InboxCampaign c) {
        if (c.campaignId == null || c.ownerId == null) throw new IllegalArgumentException("campaignId and ownerId are required");
        if (!"device".equals(c.ownerType) && !"user".equals(c.ownerType)) throw new IllegalArgumentException("ownerType must be device or user");
        if (c.extraJson != null && !(Json.parse(c.extraJson) instanceof Map)) throw new IllegalArgumentException("extraJson must be an object");
        if (c.createdAt == 0) c.createdAt = now();
        inbox.add(c);
        return c;
    }

    public InboxCampaign addInboxCampaign(String ownerType, String ownerId, String campaignId, String title, String text) {
        InboxCampaign c = new InboxCampaign();
        c.ownerType = ownerType; c.ownerId = ownerId; c.campaignId = campaignId; c.title = title; c.text = text;
        return addInboxCampaign(c);
    }

    /** Forgets everything received (devices, users, tokens, events, inbox state, request log); applications stay. */
    public synchronized void clear() {
        devices.clear(); users.clear(); anonymousUsers.clear(); activeUsers.clear(); tokens.clear();
        pushEnabled.clear(); preferences.clear(); events.clear(); inbox.clear(); received.clear();
    }

    // ---------------------------------------------------------------- what it received

    public synchronized List<Received> received() { return new ArrayList<>(received); }

    public synchronized List<Received> received(String path) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) if (r.path.equals(PREFIX + path)) out.add(r);
        return out;
    }

    public synchronized List<Map<String, Object>> events() { return new ArrayList<>(events); }

    public synchronized List<Map<String, Object>> eventsFor(String entityId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : events) if (entityId.equals(e.get("entity_id"))) out.add(e);
        return out;
    }

    public synchronized Set<String> deviceIds() { return new LinkedHashSet<>(devices.keySet()); }

    /** The last android/save/json body for that device, parsed; null if never saved. */
    public synchronized Map<String, Object> device(String entityId) {
        Device d = devices.get(entityId);
        return d == null ? null : d.info;
    }

    public synchronized Long deviceCreatedAt(String entityId) {
        Device d = devices.get(entityId);
        return d == null ? null : d.createdAt;
    }

    public synchronized Set<String> users() { return new LinkedHashSet<>(users.keySet()); }

    public synchronized boolean isAnonymousUser(String userId) { return anonymousUsers.contains(userId); }

    public synchronized String activeUser(String entityId) { return activeUsers.get(entityId); }

    public synchronized String pushToken(String entityId) { return tokens.get(entityId); }

    /** null when the device never called android/push/enable or disable. */
    public synchronized Boolean pushEnabled(String entityId) { return pushEnabled.get(entityId); }

    public synchronized List<Object> preferences(String entityId) {
        List<Object> p = preferences.get(entityId);
        return p == null ? null : new ArrayList<>(p);
    }

    public synchronized List<InboxCampaign> inbox() { return new ArrayList<>(inbox); }

    public synchronized InboxCampaign inboxCampaign(String ownerType, String ownerId, String campaignId) {
        for (InboxCampaign c : inbox)
            if (c.ownerType.equals(ownerType) && c.ownerId.equals(ownerId) && c.campaignId.equals(campaignId)) return c;
        return null;
    }

    // ---------------------------------------------------------------- signing

    /** The Authorization value the SDK would send for this full URL and body. */
    public static String authorization(String appKey, String secret, String url, String body) {
        try {
            URL u = new URL(url);
            String part = u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "") + u.getPath();
            return appKey + "=" + sign(part, body.getBytes(StandardCharsets.UTF_8), secret);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String sign(String urlPart, byte[] body, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(urlPart.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(mac.doFinal(body));
        } catch (Exception e) {
            return null;   // e.g. empty secret: the SDK then sends "key=null", which never verifies
        }
    }

    /** Returns the application key whose secret verifies the request, or null. */
    private String authenticate(HttpExchange ex, String rawPath, byte[] body) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) return null;
        List<String> hosts = new ArrayList<>();
        String host = ex.getRequestHeaders().getFirst("Host");
        int port = ex.getLocalAddress().getPort();
        if (host != null) { hosts.add(host); if (!host.contains(":")) hosts.add(host + ":" + port); }
        hosts.add("127.0.0.1:" + port);
        List<App> candidates;
        synchronized (this) { candidates = new ArrayList<>(apps.values()); }
        for (App a : candidates) {
            if (!auth.startsWith(a.key + "=")) continue;
            byte[] given = auth.substring(a.key.length() + 1).getBytes(StandardCharsets.UTF_8);
            for (String h : hosts) {
                String expected = sign(h + rawPath, body, a.secret);
                if (expected != null && MessageDigest.isEqual(given, expected.getBytes(StandardCharsets.UTF_8))) return a.key;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String bodyText = new String(raw, StandardCharsets.UTF_8);
        String appKey = null;
        int status = 200;
        Object answer;
        try {
            if (failing) throw new Fail(failStatus, "failing on purpose");
            if (!"POST".equals(method)) throw new Fail(405, "POST only");
            appKey = authenticate(ex, path, raw);
            if (appKey == null) throw new Fail(401, "unknown application key or bad signature");
            Object body;
            try { body = Json.parse(bodyText); } catch (IllegalArgumentException e) { throw new Fail(400, "bad JSON: " + e.getMessage()); }
            if (!(body instanceof Map)) throw new Fail(400, "body must be a JSON object");
            @SuppressWarnings("unchecked") Map<String, Object> b = (Map<String, Object>) body;
            synchronized (this) { answer = route(path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path, appKey, b); }
        } catch (Fail f) {
            status = f.status;
            answer = obj("error", f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = obj("error", String.valueOf(e));
        }
        String out = Json.write(answer);
        synchronized (this) { received.add(new Received(method, path, appKey, bodyText, status, out)); }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private Object route(String path, String appKey, Map<String, Object> b) {
        switch (path) {
            case "android/save/json": return saveDevice(appKey, b);
            case "user/activate/json": return activate(b, false);
            case "user/activate-anonymous/json": return activate(b, true);
            case "user/deactivate/json": {
                String entity = req(b, "entity_id");
                String was = activeUsers.remove(entity);
                return obj("entity_id", entity, "user_id", was, "active", false);
            }
            case "android/preferences/save/json": {
                String entity = req(b, "entity_id");
                if (!(b.get("tags") instanceof List)) throw new Fail(400, "tags must be an array");
                preferences.put(entity, new ArrayList<>(list(b.get("tags"))));
                return obj("entity_id", entity, "tags", preferences.get(entity));
            }
            case "android/push/token/update/json": {
                String entity = req(b, "entity_id"), token = req(b, "push_id");
                tokens.put(entity, token);
                return obj("entity_id", entity, "push_id", token);
            }
            case "android/push/enable/json":
            case "android/push/disable/json": {
                String entity = req(b, "entity_id");
                boolean on = path.contains("enable");
                pushEnabled.put(entity, on);
                return obj("entity_id", entity, "push_enabled", on);
            }
            case "events/report/json": return reportEvents(b);
            case "inbox/fetch/json": return fetchInbox(b);
            case "inbox/read/json": return markInbox(b, "read");
            case "inbox/delete/json": return markInbox(b, "deleted");
            default: throw new Fail(404, "no such endpoint: " + path);
        }
    }

    private Object saveDevice(String appKey, Map<String, Object> b) {
        String entity = req(b, "entity_id");
        Device d = devices.get(entity);
        if (d == null) { d = new Device(); d.createdAt = now(); devices.put(entity, d); }
        d.appKey = appKey;
        d.info = b;
        return obj("entity_id", entity, "createdAt", d.createdAt,
                "configuration", obj("features", new LinkedHashMap<>(apps.get(appKey).features)));
    }

    private Object activate(Map<String, Object> b, boolean anonymous) {
        String entity = req(b, "entity_id"), user = req(b, "user_id");
        users.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(entity);
        if (anonymous) anonymousUsers.add(user);
        activeUsers.put(entity, user);
        return obj("entity_id", entity, "user_id", user, "active", true, "anonymous", anonymous);
    }

    private Object reportEvents(Map<String, Object> b) {
        if (!(b.get("events") instanceof List)) throw new Fail(400, "events must be an array");
        List<Object> in = list(b.get("events"));
        for (Object e : in) if (!(e instanceof Map)) throw new Fail(400, "each event must be an object");
        int stored = 0;
        for (Object o : in) {
            @SuppressWarnings("unchecked") Map<String, Object> e = (Map<String, Object>) o;
            if (e.get("event_id") != null && isDuplicate(e)) continue;   // a resent batch is stored once
            events.add(e);
            stored++;
        }
        return obj("received", in.size(), "stored", stored);
    }

    private boolean isDuplicate(Map<String, Object> e) {
        for (Map<String, Object> old : events)
            if (String.valueOf(e.get("event_id")).equals(String.valueOf(old.get("event_id")))
                    && String.valueOf(e.get("entity_id")).equals(String.valueOf(old.get("entity_id")))) return true;
        return false;
    }

    private Object fetchInbox(Map<String, Object> b) {
        String entity = req(b, "entity_id");
        Object u = b.get("user_id");                        // absent or null when the SDK has no active user
        String user = u == null ? null : String.valueOf(u);
        long now = now();
        List<Object> messages = new ArrayList<>();
        for (InboxCampaign c : inbox) {
            if (c.deletedAt > 0 || (c.expiresAt > 0 && c.expiresAt <= now)) continue;
            boolean mine = "device".equals(c.ownerType) ? c.ownerId.equals(entity) : c.ownerId.equals(user);
            if (mine) messages.add(toJson(c));
        }
        return obj("server_time", now, "messages", messages);
    }

    private static Map<String, Object> toJson(InboxCampaign c) {
        Map<String, Object> m = obj("campaign_id", c.campaignId, "owner", obj("type", c.ownerType, "id", c.ownerId),
                "title", c.title, "text", c.text, "image_url", c.imageUrl, "url", c.url, "action", c.action,
                "action_type", c.actionType, "category", c.category, "createdAt", c.createdAt,
                "expiresAt", c.expiresAt, "readAt", c.readAt, "deletedAt", c.deletedAt);
        if (c.campaignSubtype != null) m.put("campaign_subtype", c.campaignSubtype);
        if (c.extraJson != null) m.put("extra", Json.parse(c.extraJson));
        return m;
    }

    /** kind = "read" or "deleted": the body's array name, which is also the answer's. One status per item, in order. */
    private Object markInbox(Map<String, Object> b, String kind) {
        if (!(b.get(kind) instanceof List)) throw new Fail(400, kind + " must be an array");
        long now = now();
        List<Object> out = new ArrayList<>();
        for (Object o : list(b.get(kind))) {
            Map<String, Object> item = o instanceof Map ? map(o) : Collections.<String, Object>emptyMap();
            Object cid = item.get("campaign_id");
            String id = cid == null ? "" : String.valueOf(cid);
            InboxCampaign c = null;
            Object user = item.get("user_id"), entity = item.get("entity_id");
            if (cid != null && user != null) c = inboxCampaign("user", String.valueOf(user), id);
            if (cid != null && c == null && entity != null) c = inboxCampaign("device", String.valueOf(entity), id);
            boolean ok = false;
            if (c != null) {
                long ts = item.get("timestamp") instanceof Number && ((Number) item.get("timestamp")).longValue() > 0
                        ? ((Number) item.get("timestamp")).longValue() : now;
                if ("read".equals(kind)) {
                    ok = c.deletedAt == 0;
                    if (ok && c.readAt == 0) c.readAt = ts;
                } else {
                    ok = true;
                    if (c.deletedAt == 0) c.deletedAt = ts;
                }
            }
            out.add(obj("id", id, "status", ok));
        }
        return obj(kind, out);
    }

    // ---------------------------------------------------------------- helpers

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String req(Map<String, Object> b, String key) {
        Object v = b.get(key);
        if (v == null || v instanceof Map || v instanceof List || String.valueOf(v).isEmpty()) throw new Fail(400, key + " is required");
        return String.valueOf(v);
    }

    @SuppressWarnings("unchecked") private static List<Object> list(Object o) { return (List<Object>) o; }

    @SuppressWarnings("unchecked") private static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> parseFeatures(String featuresJson) {
        if (featuresJson == null) return obj("push", 1, "report_usage", 1, "macro_location", 1, "inapp", 1);
        Object f = Json.parse(featuresJson);
        if (!(f instanceof Map)) throw new IllegalArgumentException("features must be a JSON object");
        return map(f);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- minimal JSON

    /** Objects → LinkedHashMap, arrays → ArrayList, integers → Long, other numbers → Double, null → null. */
    public static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        public static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.err("trailing text");
            return v;
        }

        private IllegalArgumentException err(String m) { return new IllegalArgumentException(m + " at " + i); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private char next() { if (i >= s.length()) throw err("unexpected end"); return s.charAt(i++); }

        private Object value() {
            ws();
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    if (next() != '"') throw err("expected key");
                    String k = string();
                    ws();
                    if (next() != ':') throw err("expected :");
                    m.put(k, value());
                    ws();
                    char d = next();
                    if (d == '}') return m;
                    if (d != ',') throw err("expected , or }");
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (i < s.length() && s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    char d = next();
                    if (d == ']') return l;
                    if (d != ',') throw err("expected , or ]");
                }
            }
            if (c == '"') { i++; return string(); }
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw err("unexpected character '" + c + "'");
            try {
                if (num.matches("-?\\d+")) {
                    try { return Long.parseLong(num); } catch (NumberFormatException big) { return Double.parseDouble(num); }
                }
                return Double.parseDouble(num);
            } catch (NumberFormatException e) { throw err("bad number " + num); }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = next();
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw err("bad \\u escape");
                        try { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); } catch (NumberFormatException x) { throw err("bad \\u escape"); }
                        i += 4;
                        break;
                    case '"': case '\\': case '/': b.append(e); break;
                    default: throw err("bad escape \\" + e);
                }
            }
        }

        public static String write(Object v) { StringBuilder b = new StringBuilder(); write(v, b); return b.toString(); }

        private static void write(Object v, StringBuilder b) {
            if (v == null) b.append("null");
            else if (v instanceof String) quote((String) v, b);
            else if (v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Short) b.append(v);
            else if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) b.append("null");
                else b.append(BigDecimal.valueOf(d).stripTrailingZeros().toPlainString());
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) { if (!first) b.append(','); first = false; write(o, b); }
                b.append(']');
            } else quote(String.valueOf(v), b);
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }

    // ---------------------------------------------------------------- standalone

    /** Usage: java co.syvitro.opal.stub.OpalBackendStub [appKey appSecret [featuresJson]]  (port: -Dopal.stub.port, default free port) */
    public static void main(String[] args) throws IOException {
        OpalBackendStub stub = new OpalBackendStub().start(Integer.getInteger("opal.stub.port", 0));
        if (args.length >= 2) stub.addApplication(args[0], args[1], args.length >= 3 ? args[2] : null);
        else System.err.println("no application registered: pass appKey appSecret [featuresJson]");
        System.out.println(stub.baseUrl());
        System.out.flush();
    }
}
