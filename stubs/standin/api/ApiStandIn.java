// API stand-in: a small working replacement of the app's own server (AppData.getURL), which can't be
// had here. JDK HTTP server + Gson, on 127.0.0.1. It keeps users, stores, devices and the rows the
// devices upload in memory, serves the seed catalog (stubs/standin/api/catalog.json) as positional
// rows in the app's jDAL column order, and one plain placeholder image for any /img/ path.
// Alone: java standin.api.ApiStandIn [port] [jdal.xml] [catalog.json]; tests: ApiStandIn.start(0, jDAL, catalog).
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds the table list from the jDAL items, seeds the catalog as user 0's rows, then answers each
 * request on a daemon thread pool. handle dispatches by method and path. The four /api/ services
 * run inside a lock on the instance, because they share the row, delete, user and device maps.
 * Rows are keyed user|table|key, so an upload with the same key replaces the earlier row. A device
 * sees the catalog and rows its user's other devices sent, never its own. loginD and synchro
 * refuse a key session whose last five digits are not the first five decimals of the square root
 * of the number before them, and each answer hands out a fresh one.
 */
public class ApiStandIn {

    static final String CLOCK = "yyyy-MM-dd HH:mm:ss";
    static final String BRANDS_DATE = "dd/MM/yyyy HH:mm:ss";   // UtilsDates.toSQLDateTime turns it into yyyy-MM-dd
    static final int TBL_DELETE = 65;

    /** One table of the app's schema: its number and its columns, the primary key first. */
    static class Table {
        String name;
        int number;
        List<String> columns = new ArrayList<>();
    }

    static class User {
        long id, store;
    }

    static class Device {
        long id, key;
        User user;
    }

    /** A row as served: the key and the other columns in jDAL order. user 0 = the catalog. */
    static class Row {
        Table table;
        String key;
        List<String> fields;
        long at, user, device;
    }

    static class Deleted {
        int table;
        String id;
        long at, user, device;
    }

    private final Map<String, Table> tables = new LinkedHashMap<>();   // by lower-case name, jDAL order
    private final Map<Integer, Table> byNumber = new HashMap<>();
    private final Map<String, Row> rows = new LinkedHashMap<>();       // user|table|key
    private final List<Deleted> deleted = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<Long, Device> devices = new HashMap<>();
    private final Set<Long> deviceKeys = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUser = 1001, nextStore = 2001, nextDevice = 3001;
    private final HttpServer server;
    private final String url;
    private final byte[] image;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File jdal = new File(args.length > 1 ? args[1] : "src/main/res/values/jdal.xml");
        File catalog = new File(args.length > 2 ? args[2] : "stubs/standin/api/catalog.json");
        ApiStandIn api = start(port, readJdal(jdal), catalog);
        System.out.println("API stand-in at " + api.url() + " (pravender.api.url)");
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the schema items of R.array.jDAL. */
    public static ApiStandIn start(int port, String[] jdal, File catalog) throws IOException {
        return new ApiStandIn(port, jdal, catalog);
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /** The jDAL items of the app's values/jdal.xml, for a run without the app's resources. */
    static String[] readJdal(File xml) throws Exception {
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                .getElementsByTagName("string-array");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            if (!"jDAL".equals(array.getAttribute("name")))
                continue;
            NodeList list = array.getElementsByTagName("item");
            for (int j = 0; j < list.getLength(); j++)
                items.add(list.item(j).getTextContent());
        }
        return items.toArray(new String[0]);
    }

    private ApiStandIn(int port, String[] jdal, File catalog) throws IOException {
        for (String item : jdal) {
            String[] parts = item.split("\\|");
            Table t = new Table();
            t.name = parts[0].trim();
            t.number = Integer.parseInt(parts[1].trim());
            for (String col : parts[3].split(",")) {
                String name = col.trim().split("\\s+")[0];
                if (!name.isEmpty() && !name.equalsIgnoreCase("FOREIGN"))   // FOREIGN KEY(a) REFERENCES t(b)
                    t.columns.add(name);
            }
            tables.put(t.name.toLowerCase(Locale.ROOT), t);
            byNumber.put(t.number, t);
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        image = placeholderImage();
        loadCatalog(catalog);

        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ---------------------------------------------------------------- catalog

    private void loadCatalog(File catalog) throws IOException {
        long at = System.currentTimeMillis();
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            Table t = tables.get(e.getKey().toLowerCase(Locale.ROOT));
            if (t == null)
                throw new IOException("catalog: table not in jDAL: " + e.getKey());
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                JsonObject byName = r.getAsJsonObject();
                List<String> values = new ArrayList<>();
                for (String col : t.columns) {
                    JsonElement v = byName.get(col);
                    if (v == null || v.isJsonNull())
                        values.add(col.equals("created_at") || col.equals("updated_at") ? format(at, CLOCK) : null);
                    else
                        values.add(v.getAsString().replace("{url}", url));
                }
                put(t, values.get(0), values.subList(1, values.size()), at, 0, 0);
            }
        }
    }

    private Row put(Table t, String key, List<String> fields, long at, long user, long device) {
        Row r = new Row();
        r.table = t;
        r.key = key;
        r.fields = new ArrayList<>(fields);
        r.at = at;
        r.user = user;
        r.device = device;
        rows.put(user + "|" + t.name + "|" + key, r);
        return r;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals("/GetDatetimeServer")) {
                send(ex, 200, "text/plain; charset=utf-8", format(System.currentTimeMillis(), CLOCK).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/img/")) {
                send(ex, 200, "image/png", image);
            } else if (method.equals("POST") && path.startsWith("/api/")) {
                JsonObject in = body(ex);
                JsonElement out;
                synchronized (this) {
                    switch (path) {
                        case "/api/loginD": out = login(in); break;
                        case "/api/server/getBrands": out = brands(); break;
                        case "/api/hasupdate": out = hasUpdate(in); break;
                        case "/api/synchro": out = synchro(in); break;
                        default: out = null;
                    }
                }
                if (out == null)
                    error(ex, 404, "unknown service");
                else
                    send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                error(ex, 404, "not found");
            }
        } catch (Refused r) {
            error(ex, r.status, r.getMessage());
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        }
    }

    static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
        }
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- services

    /** loginD: finds or makes the user (and store, in the seed campaigns' state 35) by email and the device; answers a fresh key session. */
    private JsonObject login(JsonObject in) {
        String email = text(in, "email").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty())
            throw new Refused(400, "email required");
        checkKeySession(text(in, "ks"));

        long now = System.currentTimeMillis();
        User user = users.get(email);
        if (user == null) {
            user = new User();
            user.id = nextUser++;
            user.store = nextStore++;
            users.put(email, user);
            String stamp = format(now, CLOCK);
            List<String> store = new ArrayList<>();
            for (String v : new String[]{"35", null, "Loja de " + email.split("@")[0], stamp, stamp})
                store.add(v);
            put(tables.get("tbl_store"), "" + user.store, store, now, user.id, 0);
            List<String> profile = new ArrayList<>();
            for (String v : new String[]{"" + user.store, null, null, null, null, null, null, null, "0", stamp})
                profile.add(v);
            put(tables.get("tbl_user"), "" + user.id, profile, now, user.id, 0);
        }

        Device device = devices.get(number(in, "idd"));
        if (device == null || device.user != user || device.key != number(in, "deviceKey")) {
            device = new Device();
            device.id = nextDevice++;
            do {
                device.key = 1 + random.nextInt(0x3FFFFFFF);   // PVGuid's 30-bit chave
            } while (!deviceKeys.add(device.key));
            device.user = user;
            devices.put(device.id, device);
        }

        JsonObject out = new JsonObject();
        out.addProperty("idd", device.id);
        out.addProperty("deviceKey", device.key);
        out.addProperty("ids", user.store);
        out.addProperty("idu", user.id);
        out.addProperty("ks", makeKeySession());
        out.addProperty("tkl", Long.toHexString(random.nextLong()));
        out.addProperty("script", "");
        return out;
    }

    /** getBrands: the suppliers as tbl_supplier's fields after the key, dates as dd/MM/yyyy HH:mm:ss. */
    private JsonObject brands() {
        Table t = tables.get("tbl_supplier");
        JsonObject table = new JsonObject();
        JsonArray records = new JsonArray();
        for (Row r : rows.values()) {
            if (r.user != 0 || r.table != t)
                continue;
            JsonObject rec = new JsonObject();
            rec.addProperty("k", r.key);
            JsonArray f = new JsonArray();
            for (int i = 0; i < r.fields.size(); i++) {
                String col = t.columns.get(i + 1);
                String v = r.fields.get(i);
                if (v != null && (col.equals("created_at") || col.equals("updated_at")))
                    v = format(parse(v), BRANDS_DATE);
                f.add(v == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(v));
            }
            rec.add("f", f);
            records.add(rec);
        }
        table.addProperty("c", records.size());
        table.addProperty("n", t.name);
        table.addProperty("t", t.number);
        table.add("r", records);
        JsonObject none = new JsonObject();
        none.addProperty("c", 0);
        none.add("r", new JsonArray());
        JsonObject out = new JsonObject();
        out.addProperty("k", Long.toHexString(random.nextLong()));
        out.add("brands", table);
        out.add("brandsUser", none);
        return out;
    }

    /** hasupdate: flag when a row newer than the device's als (a later second) waits for it. */
    private JsonObject hasUpdate(JsonObject in) {
        Device device = device(in);
        long after = parse(text(in, "als")) + 999;
        long last = 0;
        boolean flag = false;
        for (Row r : rows.values()) {
            if (visible(r, device)) {
                last = Math.max(last, r.at);
                flag |= r.at > after;
            }
        }
        for (Deleted d : deleted) {
            if (d.user == device.user.id && d.device != device.id)
                flag |= d.at > after;
        }
        JsonObject out = new JsonObject();
        out.addProperty("slu", format(last, CLOCK));
        out.addProperty("flag", flag);
        out.addProperty("forceSynchro", false);
        return out;
    }

    /**
     * synchro: stores the uploaded rows for the user (tbl_delete rows delete), then answers every row
     * changed since the device's lastSynchro (all of them for a forced sync), the user's tbl_store
     * and tbl_user rows, the other devices' deletes, a new lastSynchro and a fresh key session.
     */
    private JsonObject synchro(JsonObject in) {
        Device device = device(in);
        long sent = number(in, "deviceKey");
        if (sent != 0 && sent != device.key)
            throw new Refused(403, "device key");
        checkKeySession(text(in, "ks"));
        long now = System.currentTimeMillis();
        long userId = device.user.id;

        if (in.has("tabs") && in.get("tabs").isJsonArray()) {
            for (JsonElement te : in.getAsJsonArray("tabs")) {
                JsonObject tab = te.getAsJsonObject();
                Table t = tables.get(text(tab, "n").toLowerCase(Locale.ROOT));
                if (t == null)
                    t = byNumber.get((int) number(tab, "id"));
                if (t == null || !tab.has("r"))
                    continue;
                for (JsonElement re : tab.getAsJsonArray("r")) {
                    JsonObject row = re.getAsJsonObject();
                    List<String> f = new ArrayList<>();
                    for (JsonElement v : row.getAsJsonArray("f"))
                        f.add(v.isJsonNull() ? null : v.getAsString());
                    if (t.number == TBL_DELETE) {
                        Deleted d = new Deleted();
                        d.table = Integer.parseInt(f.get(0));
                        d.id = f.get(1);
                        d.at = now;
                        d.user = userId;
                        d.device = device.id;
                        deleted.add(d);
                        Table gone = byNumber.get(d.table);
                        if (gone != null)
                            rows.remove(userId + "|" + gone.name + "|" + d.id);
                    } else {
                        put(t, text(row, "k"), f, now, userId, device.id);
                    }
                }
            }
        }

        boolean force = in.has("forceSynchro") && !in.get("forceSynchro").isJsonNull() && in.get("forceSynchro").getAsBoolean();
        long since = force ? 0 : parse(text(in, "lastSynchro"));
        Map<Table, JsonArray> answer = new LinkedHashMap<>();
        for (Table t : tables.values())
            answer.put(t, new JsonArray());
        for (Row r : rows.values()) {
            boolean own = r.user == userId && (r.table.name.equals("tbl_store") || r.table.name.equals("tbl_user"));
            if (own || (visible(r, device) && r.at >= since)) {
                JsonObject row = new JsonObject();
                row.addProperty("k", r.key);
                JsonArray f = new JsonArray();
                for (String v : r.fields)
                    f.add(v == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(v));
                row.add("f", f);
                answer.get(r.table).add(row);
            }
        }
        JsonArray tabs = new JsonArray();
        for (Map.Entry<Table, JsonArray> e : answer.entrySet()) {
            if (e.getValue().size() == 0)
                continue;
            JsonObject tab = new JsonObject();
            tab.addProperty("id", "" + e.getKey().number);
            tab.addProperty("c", "" + e.getValue().size());
            tab.addProperty("n", e.getKey().name);
            tab.add("r", e.getValue());
            tabs.add(tab);
        }
        JsonArray deletes = new JsonArray();
        for (Deleted d : deleted) {
            if (d.user == userId && d.device != device.id && d.at >= since) {
                JsonObject o = new JsonObject();
                o.addProperty("table", d.table);
                o.addProperty("id", d.id);
                deletes.add(o);
            }
        }

        JsonObject out = new JsonObject();
        out.addProperty("idd", device.id);
        out.addProperty("ks", makeKeySession());
        out.addProperty("deviceKey", device.key);
        out.addProperty("lastSynchro", format(now, CLOCK));
        out.addProperty("messageCode", 0);
        out.add("tabs", tabs);
        out.addProperty("forceSynchro", force);   // tells the device its forced sync was done
        out.add("delete", deletes);
        return out;
    }

    /** The catalog, and the rows the user's other devices uploaded. */
    private static boolean visible(Row r, Device device) {
        return r.user == 0 || (r.user == device.user.id && r.device != device.id);
    }

    private Device device(JsonObject in) {
        Device device = devices.get(number(in, "idd"));
        if (device == null)
            throw new Refused(403, "unknown device");
        return device;
    }

    // ---------------------------------------------------------------- key session (as AppCore)

    /** A number followed by the first 5 decimals of its square root. */
    String makeKeySession() {
        long n = Math.abs((long) random.nextInt());
        return n + decimals(n);
    }

    static boolean validKeySession(String ks) {
        try {
            return ks.length() > 5 && decimals(Long.parseLong(ks.substring(0, ks.length() - 5))).equals(ks.substring(ks.length() - 5));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String decimals(long n) {
        String aux = String.format(Locale.ROOT, "%.8f", Math.sqrt(n));
        int p = aux.indexOf('.');
        return aux.substring(p + 1, p + 6);
    }

    private static void checkKeySession(String ks) {
        if (!validKeySession(ks))
            throw new Refused(401, "key session refused");
    }

    // ---------------------------------------------------------------- small helpers

    private static String text(JsonObject o, String name) {
        JsonElement v = o.get(name);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static long number(JsonObject o, String name) {
        try {
            return Long.parseLong(text(o, name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String format(long ms, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    /** yyyy-MM-dd HH:mm:ss (the day may be 00, as AppData.forceBackupDateSynchro writes it); 0 when unreadable. */
    private static long parse(String text) {
        Date d = new SimpleDateFormat(CLOCK).parse(text == null ? "" : text, new ParsePosition(0));
        return d == null ? 0 : d.getTime();
    }

    private static byte[] placeholderImage() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                img.setRGB(x, y, 0xDDDDDD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
