/*
 * Stand-in for the app's content server (the original can't be had here). It serves on
 * http://127.0.0.1:18080 (R.string.sbase / webdir): /api answers every request type ApiUrls builds
 * from stubs/server/data.json, doing the paging, filters and ordering; /web/ serves the pages
 * DisplayUtil names; /media/ answers a few bytes for pictures, audio, video and the update APK.
 * The coding is this project's own design (see tool.ParamEncoder and tool.AesUtil): reqpara is
 * URL-safe Base64 of the query text; a reply is gzip bytes (no Content-Encoding header) of
 * Base64(uppercase hex(AES/ECB/PKCS5Padding(plaintext, key))).
 * Start it with ContentServer.start() (tests) or its main() (a run; see the README).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnotec.xiquku.api.HexDigest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ContentServer {

    public static final int PORT = 18080;
    /** The same text as R.string.aeskey in src/main/res/values/server.xml. */
    static final String KEY = "xiquku-standin-k";
    static final int PAGE_SIZE = 10;

    // Kept in System properties, not fields, so that every Robolectric sandbox (each has its own
    // copy of this class) sees the one server of the JVM and its settings.
    private static final String P_STARTED = "xiquku.server.started";
    private static final String P_CONFIG = "xiquku.server.config";
    private static final String P_KEY = "xiquku.server.key";
    private static final String P_PAGE = "xiquku.server.pagesize";
    private static final String P_REPLY = "xiquku.server.reply.";
    private static final String P_DELAY = "xiquku.server.delay";

    /** A valid 1x1 PNG for picture paths under /media/. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private static JsonObject data;

    private ContentServer() {
    }

    /**
     * Starts the server once per JVM, in daemon threads; later calls do nothing. If the port is
     * taken (another JVM's stand-in, e.g. another test run), that one answers, and this one keeps
     * trying and takes the port over when it comes free.
     */
    public static synchronized void start() {
        if (System.getProperty(P_STARTED) != null) {
            return;
        }
        load();
        final CountDownLatch ready = new CountDownLatch(1);
        // Created from a daemon thread so that the server's own threads are daemons too.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        HttpServer server = HttpServer.create(
                                new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                        server.createContext("/", new Handler());
                        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                            Thread t = new Thread(r, "content-server");
                            t.setDaemon(true);
                            return t;
                        }));
                        server.start();
                        ready.countDown();
                        return;
                    } catch (IOException e) {
                        if (ready.getCount() > 0) {
                            System.err.println("ContentServer: port " + PORT + " is taken (" + e
                                    + "); the stand-in already there answers until it is free");
                            ready.countDown();
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "content-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.setProperty(P_STARTED, "1");
    }

    /** Replaces the config reply (checkAdSwitchConfig) with this k=v; text until resetConfig(). */
    public static void setConfig(String text) {
        setting(P_CONFIG, text);
    }

    /** Back to the data file's config. */
    public static void resetConfig() {
        setting(P_CONFIG, null);
    }

    /** Codes the replies with another key (null: back to KEY); for tests of a wrong key. */
    public static void setKey(String key) {
        setting(P_KEY, key);
    }

    /** Pages of this many items in the paged lists (0 or less: back to PAGE_SIZE); for tests of paging. */
    public static void setPageSize(int size) {
        setting(P_PAGE, size > 0 ? String.valueOf(size) : null);
    }

    /** Answers requests of this type with this text (null: back to the data's); for tests of an error reply. */
    public static void setReply(String type, String text) {
        setting(P_REPLY + type, text);
    }

    /** Answers each request to /api this many ms late (0: at once); for tests of a slow network. */
    public static void setDelay(int ms) {
        setting(P_DELAY, ms > 0 ? String.valueOf(ms) : null);
    }

    /** Sets (null: clears) a setting here and in the stand-in that holds the port, if another JVM's. */
    private static void setting(String name, String value) {
        put(name, value);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/admin/" + name).openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(value == null ? new byte[]{0} : value.getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            // no server on the port: the local setting is all there is
        }
    }

    private static void put(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Content server stand-in on http://127.0.0.1:" + PORT + "/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    private static synchronized void load() {
        if (data != null) {
            return;
        }
        File file = new File(System.getProperty("xiquku.server.dir", "stubs/server"), "data.json");
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("ContentServer: can't read " + file.getAbsolutePath()
                    + " (run from the project dir or set -Dxiquku.server.dir)", e);
        }
    }

    static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/admin/xiquku.server.")) {
                    String value = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    put(path.substring(7), value.equals("\0") ? null : value);
                    send(exchange, 200, "text/plain", new byte[0]);
                } else if (path.equals("/api")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    String reqpara = query != null && query.startsWith("reqpara=") ? query.substring(8) : "";
                    String text = new String(Base64.getUrlDecoder().decode(reqpara), StandardCharsets.UTF_8);
                    Thread.sleep(Integer.getInteger(P_DELAY, 0));
                    send(exchange, 200, "text/plain", encode(answer(params(text))));
                } else if (path.startsWith("/web/") && pages().has(path.substring(5))) {
                    send(exchange, 200, "text/html; charset=utf-8",
                            pages().get(path.substring(5)).getAsString().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/media/")) {
                    if (path.endsWith(".png") || path.endsWith(".jpg")) {
                        send(exchange, 200, "image/png", PNG);
                    } else if (path.endsWith(".apk")) {
                        // Sent over about a second, as a download over a network takes its time.
                        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                        exchange.sendResponseHeaders(200, 8 * 1024);
                        try (OutputStream os = exchange.getResponseBody()) {
                            for (int i = 0; i < 8; i++) {
                                os.write(new byte[1024]);
                                os.flush();
                                Thread.sleep(120);
                            }
                        }
                    } else {
                        byte[] media = new byte[1024];
                        for (int i = 0; i < media.length; i++) {
                            media[i] = (byte) i;
                        }
                        // A player asks for the rest of the stream from a byte on ("bytes=N-").
                        String range = exchange.getRequestHeaders().getFirst("Range");
                        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                        if (from > 0) {
                            exchange.getResponseHeaders().set("Content-Range",
                                    "bytes " + from + "-" + (media.length - 1) + "/" + media.length);
                        }
                        send(exchange, from > 0 ? 206 : 200, path.endsWith(".mp4") ? "video/mp4" : "audio/mpeg",
                                Arrays.copyOfRange(media, from, media.length));
                    }
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }

        private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** The query text "a=1&b=x%20y" as a map, values URL-decoded. */
    static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** plaintext → gzip(Base64(HEX(AES(plaintext)))). */
    static byte[] encode(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                System.getProperty(P_KEY, KEY).getBytes(StandardCharsets.UTF_8), "AES"));
        String hex = HexDigest.toHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(Base64.getEncoder().encode(hex.getBytes(StandardCharsets.US_ASCII)));
        }
        return bytes.toByteArray();
    }

    /** The plaintext reply to one request. */
    static String answer(Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        int page = Math.max(1, num(p.get("page")));
        int classCode = num(p.get("classCode"));
        int artistId = num(p.get("artistid"));
        int order = num(p.get("orderType"));
        String key = p.getOrDefault("key", "").trim();
        if (System.getProperty(P_REPLY + type) != null) {
            return System.getProperty(P_REPLY + type);
        }
        switch (type) {
            case "checkAdSwitchConfig":
                return System.getProperty(P_CONFIG, data.get("config").getAsString());
            case "listStory":
            case "listStoryForKanxi": {
                List<JsonObject> list = pieces(type.equals("listStory") ? "stories" : "videos");
                list.removeIf(o -> classCode != 0 && num(o, "cateid") != classCode
                        || artistId != 0 && num(o, "artistid") != artistId
                        || !key.isEmpty() && !(str(o, "title").contains(key) || artistName(o).contains(key)));
                sort(list, order, o -> num(o, "playcount"), "song_id");
                return paged(list, page);
            }
            case "listSeries": {
                List<JsonObject> list = series();
                list.removeIf(o -> classCode != 0 && num(o, "cateid") != classCode
                        || artistId != 0 && num(o, "artistid") != artistId
                        || !key.isEmpty() && !(str(o, "title").contains(key) || artistName(o).contains(key)));
                sort(list, order, o -> num(o, "collectnum"), "listid");
                return paged(list, page);
            }
            case "listArtists": {
                List<JsonObject> list = withCatename(items("artists"));
                list.removeIf(o -> classCode != 0 && num(o, "cateid") != classCode
                        || !key.isEmpty() && !str(o, "name").contains(key));
                sort(list, order, a -> pieces("stories").stream()
                        .filter(s -> num(s, "artistid") == num(a, "id")).mapToInt(s -> num(s, "playcount")).sum(), "id");
                return paged(list, page);
            }
            case "listTheatres": {
                List<JsonObject> list = items("theatres");
                for (JsonObject o : list) {
                    o.addProperty("province", name("provinces", num(o, "pid")));
                }
                list.removeIf(o -> classCode != 0 && num(o, "pid") != classCode
                        || !key.isEmpty() && !(str(o, "name").contains(key) || str(o, "address").contains(key)));
                sort(list, order, o -> num(o, "zuowei"), "id");
                return paged(list, page);
            }
            case "listCates": {
                List<JsonObject> list = items("cates");
                list.removeIf(o -> !key.isEmpty() && !str(o, "name").contains(key));
                return paged(list, page);
            }
            case "listcate": {
                // usa: 1 pieces, 2 albums, 3 artists; anything else gets every category
                String usa = p.getOrDefault("usa", "");
                return usa.equals("1") ? catesHaving("stories") : usa.equals("2") ? catesHaving("series")
                        : usa.equals("3") ? catesHaving("artists") : whole(items("cates"));
            }
            case "listcateForKanxi":
                return catesHaving("videos");
            case "listProvince":
                return whole(items("provinces"));
            case "listOfOneSeries":
                return whole(where(pieces("stories"), o -> str(o, "album_id").equals(p.get("sid"))));
            case "listStoryOfOneArtist": {
                List<JsonObject> list = where(pieces("stories"), o -> String.valueOf(num(o, "artistid")).equals(p.get("id")));
                sort(list, 0, null, "song_id");
                return whole(list);
            }
            case "listSeriesOfOneArtist":
                return whole(where(series(), o -> String.valueOf(num(o, "artistid")).equals(p.get("id"))));
            case "listRelationVideoForKanxi": {
                List<JsonObject> list = where(pieces("videos"), o -> num(o, "cateid") == num(p.get("cateid")));
                sort(list, 1, o -> num(o, "playcount"), "song_id");
                return whole(list.subList(0, Math.min(PAGE_SIZE, list.size())));
            }
            case "listHotSearch":
            case "listHotSearchAll": {
                List<JsonObject> list = items("hotwords");
                sort(list, 1, o -> num(o, "showtime"), "id");
                return whole(type.equals("listHotSearch") ? list.subList(0, Math.min(PAGE_SIZE, list.size())) : list);
            }
            case "oneStory":
                return one(first(pieces("stories"), "song_id", p.get("gsid")));
            case "oneRandStory": {
                List<JsonObject> list = pieces("stories");
                return one(list.isEmpty() ? null : list.get(new Random().nextInt(list.size())));
            }
            case "oneStoryForKanxi":
                return one(first(pieces("videos"), "song_id", p.get("gsid")));
            case "oneSeries":
                return one(first(series(), "listid", p.get("sid")));
            case "oneStoryContent": {
                JsonObject o = first(pieces("stories"), "song_id", p.get("gid"));
                return html(o == null ? "" : str(o, "intro"));
            }
            case "oneArtistsContent": {
                JsonObject o = first(items("artists"), "id", p.get("artistid"));
                return html(o == null ? "" : str(o, "descdetail"));
            }
            default:
                return whole(new ArrayList<JsonObject>());
        }
    }

    /** Copies of the items of one top-level array of the data file. */
    private static List<JsonObject> items(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) {
            list.add(e.getAsJsonObject().deepCopy());
        }
        return list;
    }

    /** Stories or videos with catename and album_title filled in. */
    private static List<JsonObject> pieces(String name) {
        List<JsonObject> list = withCatename(items(name));
        for (JsonObject o : list) {
            JsonObject album = first(items("series"), "listid", str(o, "album_id"));
            o.addProperty("album_title", album == null ? "" : str(album, "title"));
        }
        return list;
    }

    private static List<JsonObject> series() {
        return withCatename(items("series"));
    }

    private static List<JsonObject> withCatename(List<JsonObject> list) {
        for (JsonObject o : list) {
            o.addProperty("catename", name("cates", num(o, "cateid")));
        }
        return list;
    }

    private static String catesHaving(String kind) {
        List<JsonObject> items = items(kind);
        return whole(where(items("cates"), c -> items.stream().anyMatch(o -> num(o, "cateid") == num(c, "id"))));
    }

    private static List<JsonObject> where(List<JsonObject> list, Predicate<JsonObject> test) {
        list.removeIf(test.negate());
        return list;
    }

    /** orderType 0: newest first (oprtime, else id, descending); 1: hottest first; other: by id. */
    private static void sort(List<JsonObject> list, int order, ToIntFunction<JsonObject> hot, String idField) {
        Comparator<JsonObject> byId = Comparator.comparingInt(o -> num(o, idField));
        if (order == 0) {
            list.sort(Comparator.comparing((JsonObject o) -> str(o, "oprtime")).thenComparing(byId).reversed());
        } else if (order == 1) {
            list.sort(Comparator.comparingInt(hot).reversed().thenComparing(byId));
        } else {
            list.sort(byId);
        }
    }

    private static String paged(List<JsonObject> list, int page) {
        int size = Integer.getInteger(P_PAGE, PAGE_SIZE);
        JsonObject reply = new JsonObject();
        JsonArray content = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, list.size()); i++) {
            content.add(list.get(i));
        }
        reply.add("content", content);
        reply.addProperty("page", page);
        reply.addProperty("allpage", (list.size() + size - 1) / size);
        reply.addProperty("allnum", list.size());
        return reply.toString();
    }

    private static String whole(List<JsonObject> list) {
        JsonObject reply = new JsonObject();
        JsonArray content = new JsonArray();
        list.forEach(content::add);
        reply.add("content", content);
        reply.addProperty("allnum", list.size());
        return reply.toString();
    }

    private static String one(JsonObject item) {
        List<JsonObject> list = new ArrayList<>();
        if (item != null) {
            list.add(item);
        }
        JsonObject reply = new JsonObject();
        JsonArray content = new JsonArray();
        list.forEach(content::add);
        reply.add("content", content);
        return reply.toString();
    }

    private static String html(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("content", text);
        return reply.toString();
    }

    private static JsonObject first(List<JsonObject> list, String field, String value) {
        for (JsonObject o : list) {
            if (str(o, field).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static JsonObject pages() {
        return data.getAsJsonObject("pages");
    }

    private static String name(String array, int id) {
        JsonObject o = first(items(array), "id", String.valueOf(id));
        return o == null ? "" : str(o, "name");
    }

    private static String artistName(JsonObject o) {
        return name("artists", num(o, "artistid"));
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) ? o.get(field).getAsString() : "";
    }

    private static int num(JsonObject o, String field) {
        return num(str(o, field));
    }

    private static int num(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
