// Stand-in for the app's backend (https://<name>.example/api/wl/...), which can't be had here: a small
// HTTP server on the JDK's com.sun.net.httpserver with in-memory state seeded from the data files in
// stubs/server/data. The endpoints live in the *Api classes beside this one.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {

    /** What an endpoint answers: a JSONObject, or Raw bytes. */
    public interface Endpoint {
        Object handle(Req req) throws Exception;
    }

    public static class Raw {
        public final byte[] bytes;
        public final String contentType;
        public final int status;

        public Raw(byte[] bytes, String contentType) {
            this(bytes, contentType, 200);
        }

        public Raw(byte[] bytes, String contentType, int status) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.status = status;
        }
    }

    /** One request: its fields (query, form, multipart or JSON body) and the signed-in user, if any. */
    public static class Req {
        public String method;
        public String rest = "";
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public JSONObject json;
        public JSONObject user;
        public Map<String, List<String>> headers;

        public String param(String name) {
            if (params.containsKey(name)) {
                return params.get(name);
            }
            return json != null && json.has(name) ? json.opt(name).toString() : null;
        }

        public String param(String name, String fallback) {
            String value = param(name);
            return value == null ? fallback : value;
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    private static class Route {
        final boolean needsSession;
        final Endpoint endpoint;

        Route(boolean needsSession, Endpoint endpoint) {
            this.needsSession = needsSession;
            this.endpoint = endpoint;
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Route> prefixRoutes = new ConcurrentHashMap<>();
    /** Seeded state, changed by the endpoints. */
    public final JSONObject data = new JSONObject();
    /** session token -> id_user; one token per user, the latest sign-in. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Stored files served under /files/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Push messages the backend would send: {"to": id_user, "data": {...}}. */
    public final List<JSONObject> outbox = new ArrayList<>();

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        AccountApi.register(this);
        HomeApi.register(this);
        CatalogApi.register(this);
        ShelfApi.register(this);
        ReaderApi.register(this);
        DiscussionApi.register(this);
        DonationApi.register(this);
    }

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend(port);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String fileUrl(String name) {
        return url() + "/files/" + name;
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on " + backend.url() + " (server.url for the app)");
    }

    // ------------------------------------------------------------ set-up for the *Api classes

    public void route(String name, boolean needsSession, Endpoint endpoint) {
        routes.put(name, new Route(needsSession, endpoint));
    }

    /** Endpoints with a path after their name, like requestKonten/<id>. */
    public void routePrefix(String name, boolean needsSession, Endpoint endpoint) {
        prefixRoutes.put(name, new Route(needsSession, endpoint));
    }

    /** Merges a seed file's top-level entries into data. */
    public void seed(String resource) {
        try (InputStream in = Backend.class.getClassLoader().getResourceAsStream(resource)) {
            JSONObject seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, seed.get(key));
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed " + resource, e);
        }
    }

    // ------------------------------------------------------------ shared helpers

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 200).put("msg", "OK");
    }

    public static JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    public JSONObject user(String idUser) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id_user").equals(idUser)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The array under key in data, made empty when missing. */
    public JSONArray list(String key) throws JSONException {
        if (!data.has(key)) {
            data.put(key, new JSONArray());
        }
        return data.getJSONArray(key);
    }

    /** The objects of list key whose field equals value (every object when field is null). */
    public List<JSONObject> where(String key, String field, String value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray array = list(key);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (field == null || item.optString(field).equals(value)) {
                found.add(item);
            }
        }
        return found;
    }

    /** The first object of list key whose field equals value, or null. */
    public JSONObject find(String key, String field, String value) throws JSONException {
        List<JSONObject> found = where(key, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public void remove(String key, JSONObject item) throws JSONException {
        JSONArray array = list(key);
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.get(i) == item) {
                array.remove(i);
            }
        }
    }

    /** The next number of a counter kept in data.ids, as text. */
    public String nextId(String counter) throws JSONException {
        JSONObject ids = data.optJSONObject("ids");
        if (ids == null) {
            data.put("ids", ids = new JSONObject());
        }
        ids.put(counter, ids.optInt(counter, 1000) + 1);
        return ids.getString(counter);
    }

    /** 200 with one page of rows (fields page and limit; 1 and 100 when absent): countStyle answers
     *  count (all rows) and total (rows on the page), otherwise total (all rows) and show (rows on the page). */
    public static JSONObject paged(List<JSONObject> rows, Req req, boolean countStyle) throws JSONException {
        int limit = Math.max(1, req.intParam("limit", 100));
        int from = Math.max(0, (req.intParam("page", 1) - 1) * limit);
        JSONArray page = new JSONArray();
        for (int i = from; i < rows.size() && i < from + limit; i++) {
            page.put(rows.get(i));
        }
        return ok().put(countStyle ? "count" : "total", rows.size())
                .put(countStyle ? "total" : "show", page.length()).put("data", page);
    }

    public static String now() {
        return java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
    }

    /** URL of a small solid-colour PNG under that name, made on first use. */
    public String png(String name) {
        if (!files.containsKey(name)) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 80, java.awt.image.BufferedImage.TYPE_INT_RGB);
            int rgb = name.hashCode() & 0x7F7F7F | 0x404040;
            for (int x = 0; x < 60; x++) {
                for (int y = 0; y < 80; y++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            files.put(name, out.toByteArray());
        }
        return fileUrl(name);
    }

    /** The user's record as the app may see it: no password or push token, the photo's URL. */
    public JSONObject profile(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        copy.remove("firebase_token");
        return copy.put("url_foto", photo(user));
    }

    public String photo(JSONObject user) throws JSONException {
        return png("photo-" + user.getString("id_user") + ".png");
    }

    public JSONObject book(String idKonten) throws JSONException {
        return find("books", "id_konten", idKonten);
    }

    /** A book as the app's book lists show it. */
    public JSONObject bookRow(JSONObject book) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : new String[]{"id_konten", "judul", "penulis", "penerbit", "tahun_terbit", "isbn", "stok", "qty"}) {
            row.put(key, book.get(key));
        }
        String cover = png("cover-" + book.getString("id_konten") + ".png");
        return row.put("img_file", cover).put("cover_file", cover);
    }

    /** A new session for the user; an earlier token of that user stops being valid. */
    public String newSession(String idUser) {
        sessions.values().remove(idUser);
        String token = UUID.randomUUID().toString();
        sessions.put(token, idUser);
        return token;
    }

    public synchronized void push(String idUser, JSONObject message) throws JSONException {
        outbox.add(new JSONObject().put("to", idUser).put("data", message));
    }

    /** The push messages for one user, taken out of the outbox. */
    public synchronized List<JSONObject> takePushes(String idUser) throws JSONException {
        List<JSONObject> taken = new ArrayList<>();
        for (JSONObject message : new ArrayList<>(outbox)) {
            if (message.getString("to").equals(idUser)) {
                outbox.remove(message);
                taken.add(message.getJSONObject("data"));
            }
        }
        return taken;
    }

    // ------------------------------------------------------------ HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] file = files.get(URLDecoder.decode(path.substring(7), "UTF-8"));
                if (file == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/octet-stream", file);
                }
                return;
            }
            Req req = new Req();
            Route route = null;
            if (path.startsWith("/api/wl/")) {
                String name = path.substring(8);
                route = routes.get(name);
                int slash = name.indexOf('/');
                if (route == null && slash > 0) {
                    route = prefixRoutes.get(name.substring(0, slash));
                    req.rest = name.substring(slash + 1);
                }
            }
            if (route == null) {
                send(exchange, 404, "application/json", fail(404, "Unknown endpoint").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            parse(exchange, req);
            String token = exchange.getRequestHeaders().getFirst("TOKEN");
            if (token != null && sessions.containsKey(token)) {
                req.user = user(sessions.get(token));
            }
            if (route.needsSession && req.user == null) {
                send(exchange, 401, "application/json", fail(401, "Unauthorized").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object answer;
            synchronized (this) {
                answer = route.endpoint.handle(req);
            }
            if (answer instanceof Raw) {
                send(exchange, ((Raw) answer).status, ((Raw) answer).contentType, ((Raw) answer).bytes);
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", "{\"code\":500,\"msg\":\"Server error\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(HttpExchange exchange, Req req) throws IOException, JSONException {
        req.method = exchange.getRequestMethod();
        req.headers = exchange.getRequestHeaders();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, req.params);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        } else if (type.startsWith("application/json")) {
            req.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), req);
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String partHeaders = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = between(partHeaders, "name=\"", "\"");
            String fileName = between(partHeaders, "filename=\"", "\"");
            if (fileName != null) {
                req.files.put(name, content);
                req.fileNames.put(name, fileName);
            } else {
                req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String between(String text, String from, String to) {
        int i = text.indexOf(from);
        return i < 0 ? null : text.substring(i + from.length(), text.indexOf(to, i + from.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
