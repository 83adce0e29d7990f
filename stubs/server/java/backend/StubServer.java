// Stands for the app's own back end: the catalog service (guides, add-ons), the content API (/5),
// the profile service (/1), the events API (/5), the remote config values and the files and pages
// they list. Those services cannot be had here, so this loopback-only server answers the same
// paths from the small JSON files in stubs/server/data (every "{base}" in them becomes this
// server's address) and keeps likes, requests, reports, users and event links in memory.
// Start: java -cp <classes>:<gson jar> backend.StubServer [port] [dataDir], or StubServer.start(0).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    static final int PAGE = 5;
    static final String FILES = "{base}/files/";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Path pages;
    private final long started = now();
    private final JsonArray guides, addons, requests, participants;
    private final JsonObject reviews, translations, config, event, eventFile;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Set<String>> likers = new HashMap<>();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Set<String> countedActions = new HashSet<>();
    private String cursor;

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static StubServer start(int port) throws IOException {
        return start(port, System.getProperty("stub.data", "stubs/server/data"));
    }

    public static StubServer start(int port, String dataDir) throws IOException {
        return new StubServer(port, Paths.get(dataDir));
    }

    public static void main(String[] args) throws IOException {
        StubServer server = args.length > 1 ? start(Integer.parseInt(args[0]), args[1]) : start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server ready on " + server.url());
    }

    private StubServer(int port, Path dir) throws IOException {
        pages = dir.resolve("pages");
        guides = read(dir, "guides.json").getAsJsonArray();
        addons = read(dir, "addons.json").getAsJsonArray();
        requests = read(dir, "requests.json").getAsJsonArray();
        reviews = read(dir, "reviews.json").getAsJsonObject();
        translations = read(dir, "translations.json").getAsJsonObject();
        config = read(dir, "config.json").getAsJsonObject();
        eventFile = read(dir, "event.json").getAsJsonObject();
        participants = eventFile.getAsJsonArray("participants");
        // The event runs relative to the server's start, so it is always on while the server is.
        event = eventFile.getAsJsonObject("event").deepCopy();
        event.addProperty("startTime", started + eventFile.get("startOffset").getAsLong());
        event.addProperty("endTime", started + eventFile.get("endOffset").getAsLong());
        for (JsonElement e : new JsonElement[]{guides, addons, requests, reviews, config}) collect(e);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static JsonElement read(Path dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (path.startsWith("/files/") || path.startsWith("/pages/")) {
            serveFile(x, path);
            return;
        }
        JsonObject out = new JsonObject();
        try {
            cursor = null;
            JsonElement data = route(x.getRequestMethod() + " " + path, query(x.getRequestURI().getRawQuery()), body(x),
                    x.getRequestHeaders().getFirst("userid"));
            out.addProperty("success", true);
            if (cursor != null) out.addProperty("cursor", cursor);
            out.add("data", data);
        } catch (Fail e) {
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            error.addProperty("code", e.code);
            out.addProperty("success", false);
            out.add("error", error);
        }
        send(x, 200, "application/json; charset=utf-8", GSON.toJson(out).replace("{base}", url()).getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement route(String r, Map<String, String> q, JsonObject body, String user) {
        Matcher m;
        if (r.equals("GET /config")) {
            JsonObject values = config.deepCopy();
            values.addProperty("event", GSON.toJson(event));
            return values;
        }
        if (r.equals("GET /guides")) return page(sort(filter(guides, q), q.get("sort")), q);
        if (r.equals("GET /addons")) {
            if (!q.containsKey("addonid")) return page(sort(filter(addons, q), q.get("sort")), q);
            JsonArray one = new JsonArray();
            one.add(find(addons, q.get("addonid"), "Not found addons"));
            return one;
        }
        if (r.equals("GET /5/addon/requests")) return requestList(q, user);
        if ((m = match(r, "(POST|DELETE) /5/addon/request/([^/]+)/like")) != null) return like(m.group(2), m.group(1).equals("POST"), user);
        if (r.equals("POST /5/addon/request")) return newRequest(body, user);
        if ((m = match(r, "GET /5/addon/([^/]+)/reviews")) != null) {
            find(addons, m.group(1), "Not found addon");
            List<JsonObject> list = objects(reviews.has(m.group(1)) ? reviews.getAsJsonArray(m.group(1)) : new JsonArray());
            list.sort(Comparator.comparingDouble((JsonObject o) -> num(o, "time")).reversed());
            return page(list, q);
        }
        if ((m = match(r, "POST /5/addon/([^/]+)/report")) != null) return report(m.group(1), body, user);
        if (r.equals("PUT /5/user")) return putUser(body, user);
        if ((m = match(r, "DELETE /5/user/([^/]+)")) != null) {
            JsonObject removed = users.remove(m.group(1));
            if (removed == null) throw new Fail(404, "Not found user");
            return removed;
        }
        if (r.equals("POST /1/recommend")) return recommend(body);
        if (r.equals("GET /1/translate")) {
            String id = str(find(addons, q.get("addonid"), "Not found addon"), "id"), lan = q.getOrDefault("lan", "").toLowerCase(Locale.ROOT);
            JsonObject byLanguage = translations.getAsJsonObject(id);
            if (byLanguage == null || !byLanguage.has(lan)) throw new Fail(404, "No translation to " + lan);
            return byLanguage.get(lan);
        }
        if ((m = match(r, "(GET|POST) /5/events/([^/]+)")) != null) return eventRanking(m.group(1).equals("POST"), m.group(2), body, user);
        if ((m = match(r, "POST /5/events/([^/]+)/actions/([^/]+)")) != null) return eventAction(m.group(1), m.group(2), body);
        throw new Fail(404, "Not found " + r);
    }

    private JsonArray requestList(Map<String, String> q, String user) {
        String sort = q.getOrDefault("sort", "latest");
        if ((sort.equals("byme") || sort.equals("liked")) && user == null) throw new Fail(401, "Login first");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : filter(requests, q)) {
            if (sort.equals("byme") && !user.equals(str(o.getAsJsonObject("user"), "id"))) continue;
            if (sort.equals("liked") && !likersOf(o).contains(user)) continue;
            list.add(withLike(o, user));
        }
        list.sort(Comparator.comparingDouble((JsonObject o) -> sort.equals("mostliked") ? num(o, "likes", "count") : num(o, "time")).reversed());
        return page(list, q);
    }

    private JsonObject like(String id, boolean add, String user) {
        if (user == null) throw new Fail(401, "Login first");
        JsonObject request = find(requests, id, "Not found request");
        Set<String> set = likersOf(request);
        if (add ? !set.add(user) : !set.remove(user)) throw new Fail(409, add ? "Already liked" : "Not liked yet");
        JsonObject likes = request.getAsJsonObject("likes");
        likes.addProperty("count", likes.get("count").getAsInt() + (add ? 1 : -1));
        return withLike(request, user);
    }

    private JsonObject newRequest(JsonObject body, String user) {
        if (user == null) throw new Fail(401, "Login first");
        if (str(body, "title").trim().isEmpty()) throw new Fail(400, "Title is required");
        JsonObject request = body.deepCopy(), status = new JsonObject(), likes = new JsonObject(), owner = new JsonObject();
        request.addProperty("id", "r" + (requests.size() + 1));
        request.addProperty("time", now());
        status.addProperty("label", "Requested");
        status.addProperty("color", "9b9b9b");
        request.add("status", status);
        likes.addProperty("count", 0);
        request.add("likes", likes);
        owner.addProperty("id", user);
        owner.addProperty("username", username(user));
        request.add("user", owner);
        requests.add(request);
        return withLike(request, user);
    }

    private JsonObject report(String addonId, JsonObject body, String user) {
        find(addons, addonId, "Not found addon");
        JsonObject report = body.deepCopy();
        report.addProperty("id", "p" + (reports.size() + 1));
        report.addProperty("addonid", addonId);
        if (user != null) report.addProperty("userid", user);
        report.addProperty("time", now());
        reports.add(report);
        return report;
    }

    private JsonObject putUser(JsonObject body, String user) {
        String id = user != null ? user : str(body, "android_id");
        if (id.isEmpty()) throw new Fail(400, "No user id");
        JsonObject record = users.computeIfAbsent(id, k -> new JsonObject());
        for (Map.Entry<String, JsonElement> e : body.entrySet()) record.add(e.getKey(), e.getValue());
        record.addProperty("id", id);
        return record;
    }

    // Recommends the latest add-on missing from "downloaded"; with none left, code 550 carries the
    // delay in seconds (term_day days) after which the app asks again.
    private JsonObject recommend(JsonObject body) {
        Set<String> downloaded = new HashSet<>();
        if (body.has("downloaded") && body.get("downloaded").isJsonArray())
            for (JsonObject o : objects(body.getAsJsonArray("downloaded"))) downloaded.add(str(o, "addonid"));
        for (JsonObject addon : sort(objects(addons), "latest")) {
            if (downloaded.contains(str(addon, "id"))) continue;
            JsonObject out = new JsonObject(), content = new JsonObject();
            out.addProperty("title", str(config, "default_title"));
            out.addProperty("body", str(addon, "title"));
            content.addProperty("id", str(addon, "id"));
            content.addProperty("title", str(addon, "title"));
            JsonArray images = addon.getAsJsonArray("images");
            content.addProperty("url", images.size() == 0 ? "" : str(images.get(0).getAsJsonObject(), "url"));
            out.add("content", content);
            return out;
        }
        throw new Fail(550, String.valueOf(Math.max(1, toInt(str(config, "term_day"))) * 86400));
    }

    private JsonObject eventRanking(boolean post, String code, JsonObject body, String user) {
        checkEvent(code);
        if (post) {
            if (user == null) throw new Fail(401, "Login first");
            checkRunning();
            if (str(body, "link").isEmpty()) throw new Fail(400, "No link");
            JsonObject p = participant(user);
            if (p == null) {
                p = new JsonObject();
                p.addProperty("userid", user);
                p.addProperty("username", username(user));
                p.addProperty("count", 0);
                participants.add(p);
            }
            p.addProperty("link", str(body, "link"));
        }
        List<JsonObject> list = objects(participants);
        list.sort(Comparator.comparingDouble((JsonObject o) -> num(o, "count")).reversed());
        JsonArray ranking = new JsonArray();
        JsonObject me = null, out = new JsonObject();
        JsonArray prizes = eventFile.getAsJsonArray("prizes");
        for (int i = 0; i < list.size(); i++) {
            JsonObject p = list.get(i), rank = new JsonObject();
            rank.addProperty("n", i + 1);
            rank.addProperty("username", str(p, "username"));
            rank.addProperty("count", p.get("count").getAsInt());
            if (i < prizes.size()) rank.add("prize", prizes.get(i));
            ranking.add(rank);
            if (str(p, "userid").equals(user)) {
                me = rank.deepCopy();
                me.addProperty("link", str(p, "link"));
            }
        }
        if (user != null && me == null) {
            me = new JsonObject();
            me.addProperty("n", -1);
            me.addProperty("username", username(user));
            me.addProperty("count", 0);
        }
        out.add("ranking", ranking);
        if (me != null) out.add("me", me);
        return out;
    }

    // One count per device (tracking id) and action, credited to the inviting participant.
    private JsonObject eventAction(String code, String actionId, JsonObject body) {
        checkEvent(code);
        checkRunning();
        JsonObject host = participant(str(body, "host_userid"));
        if (host == null) throw new Fail(404, "Not found host");
        if (str(body, "trackingid").isEmpty()) throw new Fail(400, "No tracking id");
        if (countedActions.add(actionId + "/" + str(body, "trackingid"))) host.addProperty("count", host.get("count").getAsInt() + 1);
        JsonObject out = new JsonObject(), action = new JsonObject();
        action.addProperty("id", actionId);
        out.add("action", action);
        out.addProperty("count", host.get("count").getAsInt());
        return out;
    }

    private void checkEvent(String code) {
        if (!code.equals(str(event, "code"))) throw new Fail(404, "Not found event");
    }

    private void checkRunning() {
        if (now() <= event.get("startTime").getAsLong() || now() >= event.get("endTime").getAsLong()) throw new Fail(403, "Event is not running");
    }

    private JsonObject participant(String user) {
        for (JsonObject p : objects(participants)) if (str(p, "userid").equals(user)) return p;
        return null;
    }

    private String username(String user) {
        JsonObject record = users.get(user);
        return record != null && record.has("username") ? str(record, "username") : user;
    }

    private Set<String> likersOf(JsonObject request) {
        return likers.computeIfAbsent(str(request, "id"), k -> new HashSet<>());
    }

    private JsonObject withLike(JsonObject request, String user) {
        JsonObject copy = request.deepCopy();
        copy.addProperty("liked_by_me", user != null && likersOf(request).contains(user));
        return copy;
    }

    private List<JsonObject> filter(JsonArray items, Map<String, String> q) {
        String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT), cat = q.getOrDefault("cat", "all");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : objects(items)) {
            StringBuilder words = new StringBuilder(str(o, "title")).append(' ').append(str(o, "text")).append(' ').append(str(o, "description"));
            if (o.has("tags")) for (JsonObject tag : objects(o.getAsJsonArray("tags"))) words.append(' ').append(str(tag, "name"));
            if ((cat.equals("all") || cat.equals(str(o, "type"))) && words.toString().toLowerCase(Locale.ROOT).contains(text)) out.add(o);
        }
        return out;
    }

    private static List<JsonObject> sort(List<JsonObject> list, String sort) {
        list.sort(Comparator.comparingDouble((JsonObject o) -> "rate".equals(sort) ? num(o, "stat", "rate", "avg")
                : "download".equals(sort) ? num(o, "stat", "download", "count") : num(o, "updated")).reversed());
        return list;
    }

    // A fixed page from "start"; the cursor names the next page's start while one follows.
    private JsonArray page(List<JsonObject> list, Map<String, String> q) {
        int start = Math.max(0, toInt(q.get("start")));
        JsonArray out = new JsonArray();
        for (int i = start; i < Math.min(list.size(), start + PAGE); i++) out.add(list.get(i));
        if (start + PAGE < list.size()) cursor = String.valueOf(start + PAGE);
        return out;
    }

    private static JsonObject find(JsonArray items, String id, String message) {
        for (JsonObject o : objects(items)) if (str(o, "id").equals(id)) return o;
        throw new Fail(404, message);
    }

    private static List<JsonObject> objects(JsonArray items) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : items) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static double num(JsonObject o, String... path) {
        JsonElement e = o;
        for (String key : path) e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(key) : null;
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : 0;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static Matcher match(String r, String regex) {
        Matcher m = Pattern.compile(regex).matcher(r);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonObject body(HttpExchange x) throws IOException {
        String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement e = text.isEmpty() ? null : JsonParser.parseString(text);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            throw new Fail(400, "Invalid JSON body");
        }
    }

    private void serveFile(HttpExchange x, String path) throws IOException {
        String name = path.substring(7);
        Path page = pages.resolve(name).normalize();
        byte[] bytes = path.startsWith("/files/") ? files.get(name)
                : page.getParent().equals(pages.normalize()) && Files.isRegularFile(page) ? Files.readAllBytes(page) : null;
        if (bytes == null) send(x, 404, "text/plain", ("Not found " + path).getBytes(StandardCharsets.UTF_8));
        else
            send(x, 200, name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png" : "application/octet-stream", bytes);
    }

    private static void send(HttpExchange x, int status, String type, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Makes every file the data names under {base}/files/ and writes its real md5 into the
    // entries that carry an "md5" key. Images take their entry's width and height when given.
    private void collect(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) collect(child);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            String url = str(o, "url");
            if (url.startsWith(FILES) && o.has("width") && o.has("height"))
                files.putIfAbsent(url.substring(FILES.length()), png(o.get("width").getAsInt(), o.get("height").getAsInt(), url.hashCode()));
            for (Map.Entry<String, JsonElement> child : o.entrySet()) collect(child.getValue());
            if (url.startsWith(FILES) && o.has("md5")) o.addProperty("md5", md5(files.get(url.substring(FILES.length()))));
        } else if (e.isJsonPrimitive() && e.getAsString().startsWith(FILES)) {
            String name = e.getAsString().substring(FILES.length());
            files.computeIfAbsent(name, n -> !n.endsWith(".png") ? pack(n)
                    : n.startsWith("guide-") ? png(246, 138, n.hashCode()) : png(64, 64, n.hashCode()));
        }
    }

    private static byte[] pack(String name) {
        String title = name.substring(0, name.lastIndexOf('.'));
        boolean world = name.endsWith(".mcworld");
        String manifest = "{\"format_version\":2,\"header\":{\"name\":\"" + title + "\",\"description\":\"Stub " + name
                + "\",\"uuid\":\"" + UUID.nameUUIDFromBytes((name + "/header").getBytes(StandardCharsets.UTF_8))
                + "\",\"version\":[1,0,0]},\"modules\":[{\"type\":\"" + (world ? "world_template" : "resources")
                + "\",\"uuid\":\"" + UUID.nameUUIDFromBytes((name + "/module").getBytes(StandardCharsets.UTF_8)) + "\",\"version\":[1,0,0]}]}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            entry(zip, "manifest.json", manifest);
            if (world) entry(zip, "levelname.txt", title);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(1577836800000L);
        zip.putNextEntry(entry);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // An RGB PNG in one colour picked from the seed, with a darker band at the bottom.
    private static byte[] png(int width, int height, int seed) {
        int color = 0x404040 | (seed & 0xbfbfbf);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            int c = y < height * 2 / 3 ? color : (color >> 1) & 0x7f7f7f;
            for (int x = 0; x < width; x++) {
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(12 + data.length).putInt(data.length).put(name).put(data).putInt((int) crc.getValue()).array());
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
