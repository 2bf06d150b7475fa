// Stand-in for the remote alerts service, which cannot be had here: a small in-memory HTTP server speaking
// the protocol described in README.md, so the app and its tests can run locally. JDK only.
package alertsservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AlertsService {
    // code, title, description, category, immutable, subscribed by default
    private static final Object[][] CATALOGUE = {
        {"TOR", "Tornado Warning", "A tornado is occurring or about to occur.", "Severe Weather", false, true},
        {"SVR", "Severe Thunderstorm Warning", "Damaging winds or large hail are expected.", "Severe Weather", false, false},
        {"FFW", "Flash Flood Warning", "Flash flooding is occurring or about to occur.", "Flooding", false, true},
        {"FFA", "Flood Watch", "Conditions are right for flooding.", "Flooding", false, false},
        {"LTG", "Lightning Alert", "Lightning has struck nearby.", "Lightning", true, true},
    };
    // name, lat, lng, phone
    private static final Object[][] DEFAULTS = {
        {"Main Office", 40.7128, -74.0060, "555-0100"},
        {"Branch Office", 41.8781, -87.6298, "555-0101"},
    };
    // name, fullName, lat, lng
    private static final Object[][] PLACES = {
        {"New York", "New York, NY, USA", 40.7128, -74.0060},
        {"York", "York, PA, USA", 39.9626, -76.7277},
        {"Los Angeles", "Los Angeles, CA, USA", 34.0522, -118.2437},
        {"Chicago", "Chicago, IL, USA", 41.8781, -87.6298},
        {"Houston", "Houston, TX, USA", 29.7604, -95.3698},
        {"Miami", "Miami, FL, USA", 25.7617, -80.1918},
        {"Oklahoma City", "Oklahoma City, OK, USA", 35.4676, -97.5164},
        {"Denver", "Denver, CO, USA", 39.7392, -104.9903},
    };

    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final class Device { // one per issued access key; userName == null: not registered
        String userName, deviceToken, gcmProjectNumber;
        boolean active;
        final Map<String, Location> locations = new LinkedHashMap<>();
    }

    private static final class Location {
        final String uuid = UUID.randomUUID().toString();
        String name, phone;
        double lat, lng;
        final Map<String, Boolean> subscribed = new HashMap<>(); // alert type code -> flag
    }

    private final String appKey, sharedSecret;
    private final Map<String, String> typeUuids = new HashMap<>(); // alert type code -> uuid
    private final Map<String, String> secrets = new HashMap<>();   // access key -> access key secret
    private final Map<String, Device> devices = new HashMap<>();   // access key -> device
    private int registrations;
    private HttpServer server;
    private ExecutorService pool;

    public AlertsService(String appKey, String sharedSecret) {
        this.appKey = appKey;
        this.sharedSecret = sharedSecret;
        for (Object[] t : CATALOGUE) typeUuids.put((String) t[0], UUID.randomUUID().toString());
    }

    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
    }

    public static void main(String[] args) {
        AlertsService service = new AlertsService(args.length > 1 ? args[1] : "YOUR_APP_KEY",
                args.length > 2 ? args[2] : "YOUR_SHARED_SECRET");
        int port = service.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Alerts service on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        try {
            String in = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            result = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("X-Access-Key"), ex.getRequestHeaders().getFirst("X-Access-Key-Secret"), in);
        } catch (RuntimeException e) {
            status = e instanceof Fail f ? f.status : 500;
            result = map("message", e instanceof Fail ? e.getMessage() : String.valueOf(e));
        }
        byte[] out = write(result, new StringBuilder()).toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized Object route(String method, String path, String query, String key, String secret, String in) {
        if (path.equals("/accesskeys")) {
            allow(method, "POST");
            Map<?, ?> b = object(in);
            if (!appKey.equals(b.get("appKey")) || !sharedSecret.equals(b.get("sharedSecret"))) {
                throw new Fail(401, "unknown app key or shared secret");
            }
            String k = UUID.randomUUID().toString(), s = UUID.randomUUID().toString();
            secrets.put(k, s);
            devices.put(k, new Device());
            return map("accessKey", k, "accessKeySecret", s);
        }
        if (key == null || secret == null || !secret.equals(secrets.get(key))) throw new Fail(401, "unknown access key");
        Device d = devices.get(key);
        List<Object> list = new ArrayList<>();
        switch (path) {
            case "/devices": {
                allow(method, "POST");
                Map<?, ?> b = object(in);
                d.deviceToken = string(b, "deviceToken");
                d.gcmProjectNumber = string(b, "gcmProjectNumber");
                if (d.userName == null) d.userName = "device-" + ++registrations;
                return map("userName", d.userName);
            }
            case "/devices/activate", "/devices/deactivate":
                allow(method, "POST");
                if (d.userName == null) throw new Fail(409, "device not registered");
                d.active = path.equals("/devices/activate");
                return map();
            case "/devices/ping":
                allow(method, "GET");
                return map("active", d.active);
            case "/locations/defaults":
                allow(method, "GET");
                for (Object[] p : DEFAULTS) list.add(map("name", p[0], "lat", p[1], "lng", p[2], "phone", p[3]));
                return list;
            case "/locations": {
                allow(method, "POST");
                Map<?, ?> b = object(in);
                if (!(b.get("name") instanceof String name) || name.isBlank()) throw new Fail(400, "name required");
                if (!(b.get("lat") instanceof Double lat) || !(b.get("lng") instanceof Double lng)) {
                    throw new Fail(400, "lat and lng must be numbers");
                }
                Location l = new Location();
                l.name = name;
                l.lat = lat;
                l.lng = lng;
                l.phone = string(b, "phone");
                for (Object[] t : CATALOGUE) l.subscribed.put((String) t[0], (Boolean) t[5]);
                d.locations.put(l.uuid, l);
                return map("uuid", l.uuid, "name", name, "lat", lat, "lng", lng, "phone", l.phone, "alertTypes", alertTypes(l));
            }
            case "/search": {
                allow(method, "GET");
                String q = "";
                for (String kv : query == null ? new String[0] : query.split("&")) {
                    if (kv.startsWith("q=")) q = URLDecoder.decode(kv.substring(2), UTF_8).toLowerCase(Locale.ROOT);
                }
                for (Object[] p : PLACES) {
                    if (!q.isEmpty() && ((String) p[0]).toLowerCase(Locale.ROOT).contains(q)) {
                        list.add(map("name", p[0], "fullName", p[1], "lat", p[2], "lng", p[3]));
                    }
                }
                return list;
            }
            default:
        }
        String[] p = path.split("/", -1); // "", "locations", uuid[, "subscriptions"]
        if (p.length == 3 && p[1].equals("locations")) {
            allow(method, "DELETE");
            d.locations.remove(location(d, p[2]).uuid);
            return map();
        }
        if (p.length != 4 || !p[1].equals("locations") || !p[3].equals("subscriptions")) {
            throw new Fail(404, "no such resource: " + path);
        }
        if (method.equals("GET")) return alertTypes(location(d, p[2]));
        allow(method, "POST");
        Location l = location(d, p[2]);
        if (!(Json.parse(in) instanceof List<?> entries)) throw new Fail(400, "JSON array expected");
        Map<String, Boolean> changes = new HashMap<>(); // checked in full before any flag is stored
        for (Object o : entries) {
            if (!(o instanceof Map<?, ?> m) || !(m.get("code") instanceof String code)
                    || !(m.get("subscribed") instanceof Boolean on)) {
                throw new Fail(400, "each entry needs a code and a subscribed flag");
            }
            if (!l.subscribed.containsKey(code)) throw new Fail(400, "unknown alert type: " + code);
            if (immutable(code) && !on.equals(l.subscribed.get(code))) {
                throw new Fail(400, "alert type " + code + " cannot be changed");
            }
            changes.put(code, on);
        }
        l.subscribed.putAll(changes);
        return map();
    }

    private List<Object> alertTypes(Location l) {
        List<Object> list = new ArrayList<>();
        for (Object[] t : CATALOGUE) {
            list.add(map("uuid", typeUuids.get(t[0]), "code", t[0], "title", t[1], "description", t[2],
                    "category", t[3], "immutable", t[4], "subscribed", l.subscribed.get(t[0])));
        }
        return list;
    }

    private static boolean immutable(String code) {
        for (Object[] t : CATALOGUE) if (t[0].equals(code)) return (Boolean) t[4];
        return false;
    }

    private static Location location(Device d, String uuid) {
        Location l = d.locations.get(uuid);
        if (l == null) throw new Fail(404, "no such location: " + uuid);
        return l;
    }

    private static void allow(String method, String allowed) {
        if (!method.equals(allowed)) throw new Fail(405, method + " not allowed here");
    }

    private static String string(Map<?, ?> b, String field) {
        if (b.get(field) != null && !(b.get(field) instanceof String)) throw new Fail(400, field + " must be a string");
        return (String) b.get(field);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<?, ?> object(String in) {
        if (!((in.isBlank() ? map() : Json.parse(in)) instanceof Map<?, ?> m)) throw new Fail(400, "JSON object expected");
        return m;
    }

    private static StringBuilder write(Object v, StringBuilder b) { // null, Boolean, Double, String, Map, List
        if (v instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"');
        }
        if (!(v instanceof Map<?, ?>) && !(v instanceof List<?>)) return b.append(v);
        boolean isMap = v instanceof Map<?, ?>;
        Collection<?> items = isMap ? ((Map<?, ?>) v).entrySet() : (List<?>) v;
        b.append(isMap ? '{' : '[');
        String sep = "";
        for (Object o : items) {
            b.append(sep);
            sep = ",";
            if (isMap && o instanceof Map.Entry<?, ?> e) write(e.getValue(), write(String.valueOf(e.getKey()), b).append(':'));
            else write(o, b);
        }
        return b.append(isMap ? '}' : ']');
    }

    private static final class Json { // objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Double
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json p = new Json(s);
            Object v = p.value();
            if (p.peek() != 0) throw p.bad();
            return v;
        }

        private Fail bad() { return new Fail(400, "malformed JSON at " + i); }

        private char peek() { // the next non-blank char, 0 at the end
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        private boolean eat(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        private void expect(char c) { if (!eat(c)) throw bad(); }

        private Object value() {
            if (peek() == '"') return string();
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            for (String word : List.of("true", "false", "null")) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            try {
                return Double.valueOf(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw bad();
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            try {
                for (char c; (c = s.charAt(i++)) != '"'; ) {
                    if (c != '\\') {
                        b.append(c);
                    } else if (s.charAt(i) == 'u') {
                        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 5;
                    } else {
                        int k = "\"\\/bfnrt".indexOf(s.charAt(i++));
                        if (k < 0) throw bad();
                        b.append("\"\\/\b\f\n\r\t".charAt(k));
                    }
                }
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                throw bad();
            }
            return b.toString();
        }
    }
}
