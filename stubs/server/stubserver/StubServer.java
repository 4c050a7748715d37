// Stands in for the Peppers server and the Facebook Graph API in tests: a local HTTP server answering from what it stores.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Runs an HTTP server on the loopback address, loading /seed.json with every {base} replaced by
 * the server's own URL before Store parses it. Each request is logged to the store and split into
 * decoded path segments, where a plus stays a plus. A GET of picture/name gets a generated solid
 * PNG; anything else goes to Store.handle and its reply is sent as JSON, with parse and state
 * errors giving 400 and other failures 500. hold installs a fresh latch that blocks GETs under
 * that first segment until release, and the accessors expose the store's records for checks.
 */
public final class StubServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** A picture name ending in _WIDTHxHEIGHT gets that size; any other is a 64x64 thumbnail. */
    private static final Pattern SIZE = Pattern.compile("_(\\d{1,4})x(\\d{1,4})$");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final String url;
    private volatile CountDownLatch held = new CountDownLatch(0);
    private volatile String heldPath = "";

    private StubServer(HttpServer http, ExecutorService pool, Store store, String url) {
        this.http = http;
        this.pool = pool;
        this.store = store;
        this.url = url;
    }

    /** Starts on the port (0 = a free one) of 127.0.0.1, with the data of /seed.json. */
    public static StubServer start(int port) throws IOException {
        String seed;
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json is not on the class path");
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String url = "http://localhost:" + http.getAddress().getPort() + "/";
        Store store;
        try {
            store = new Store(seed.replace("{base}", url));
        } catch (RuntimeException e) {
            http.stop(0);
            throw new IOException("bad seed.json", e);
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        StubServer server = new StubServer(http, pool, store, url);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public String url() { return url; }
    public String graphUrl() { return url + "graph/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public JsonObject user(String id) { return store.user(id); }
    public JsonObject group(String id) { return store.group(id); }
    public List<JsonObject> swipes() { return store.swipes(); }
    public List<JsonObject> logs() { return store.logs(); }
    public List<JsonObject> registrations() { return store.registrations(); }
    public List<String> requests() { return store.requests(); }

    /** Answers to GETs of path/... wait from hold until release, as over a slow network. */
    public void hold(String path) { heldPath = path; held = new CountDownLatch(1); }
    public void release() { held.countDown(); }

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            store.request(method + " " + ex.getRequestURI().getPath());
            List<String> path = new ArrayList<>();
            for (String s : rawPath.split("/")) if (!s.isEmpty()) path.add(decode(s));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("GET") && !path.isEmpty() && path.get(0).equals(heldPath)) held.await();
            if (method.equals("GET") && path.size() == 2 && path.get(0).equals("picture")) {
                send(ex, 200, "image/png", png(path.get(1).replaceFirst("\\.png$", "")));
                return;
            }
            Store.Reply reply;
            try {
                reply = store.handle(method, path, query(ex.getRequestURI().getRawQuery()), body);
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                reply = Store.error(400, "bad request: " + e.getMessage());
            }
            sendJson(ex, reply);
        } catch (Exception e) {
            try {
                sendJson(ex, Store.error(500, String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    private static void sendJson(HttpExchange ex, Store.Reply reply) throws IOException {
        byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        send(ex, reply.status(), "application/json; charset=utf-8", bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(decode(pair), "");
            else q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** A solid PNG whose colour comes from the name's hash. */
    static byte[] png(String name) throws IOException {
        int w = 64;
        int h = 64;
        Matcher m = SIZE.matcher(name);
        if (m.find()) {
            w = Math.max(1, Math.min(2048, Integer.parseInt(m.group(1))));
            h = Math.max(1, Math.min(2048, Integer.parseInt(m.group(2))));
            name = name.substring(0, m.start());
        }
        int hash = name.hashCode();
        hash ^= hash >>> 16;
        hash *= 0x45d9f3b;
        hash ^= hash >>> 16;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(hash & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
