// Stand-in for the Google Drive v2 REST service that the sync calls: a small HTTP server on 127.0.0.1 that keeps the files in a folder.
package server.drive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Serves about, files (list with q, get, media download, insert, update, trash), children.list
 * with q, both in pages, and media upload (simple, multipart and resumable). File contents stand
 * in the folder under their ids, the metadata in index.json beside them.
 */
public class DriveServer {

    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    public static final String ROOT_ID = "root";

    /** The metadata of one file or folder. */
    public static class Item {
        public String id;
        public String title;
        public String mimeType;
        public List<String> parents = new ArrayList<>();
        public boolean trashed;
        public long modified;
        public String md5;
        public long size;

        public boolean isFolder() {
            return FOLDER_MIME.equals(mimeType);
        }
    }

    private static class Upload {
        Item item;
        boolean created;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final File mFolder;
    private final Map<String, Item> mItems = new LinkedHashMap<>();
    private final Map<String, Upload> mUploads = new HashMap<>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final Gson mGson = new Gson();
    private HttpServer mServer;
    private String mRootUrl;

    public DriveServer(File folder) throws IOException {
        mFolder = folder;
        mFolder.mkdirs();
        File index = new File(mFolder, "index.json");
        if (index.exists()) {
            List<Item> items = mGson.fromJson(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8),
                    new TypeToken<List<Item>>() {}.getType());
            for (Item item : items) mItems.put(item.id, item);
        }
    }

    /** Listens on 127.0.0.1 at port (0 takes a free one); returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mRootUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        return mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) mServer.stop(0);
    }

    /** The root URL that the Drive client takes (Drive.Builder.setRootUrl). */
    public String getRootUrl() {
        return mRootUrl;
    }

    /** "METHOD path" of every request received. */
    public List<String> getRequests() {
        return mRequests;
    }

    /** The item at a path of titles from the root ("a/b/c"), trashed or not; null if none. */
    public synchronized Item find(String path) {
        String parent = ROOT_ID;
        Item found = null;
        for (String title : path.split("/")) {
            found = null;
            for (Item item : mItems.values()) {
                if (item.parents.contains(parent) && title.equals(item.title)) found = item;
            }
            if (found == null) return null;
            parent = found.id;
        }
        return found;
    }

    public byte[] content(Item item) throws IOException {
        return Files.readAllBytes(new File(mFolder, item.id).toPath());
    }

    /** Items that one page of a list holds when the request names no maxResults. */
    protected int pageSize = 100;

    /** Whether a request with this token may pass. */
    protected boolean authorized(String token, String method, String path, Map<String, String> query) {
        return token != null && !token.isEmpty();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            mRequests.add(method + " " + path);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            if (!authorized(token, method, path, query)) {
                sendError(ex, 401, "authError", "Invalid Credentials");
                return;
            }
            byte[] body = readBody(ex);
            synchronized (this) {
                route(ex, method, path, query, body);
            }
        } catch (IllegalArgumentException e) {
            sendError(ex, 400, "invalid", e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 500, "backendError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body)
            throws IOException {
        String[] p = path.replaceAll("^/+", "").split("/");
        boolean upload = p.length > 0 && p[0].equals("upload");
        // media downloads come as /download/drive/v2/files/{id}?alt=media
        if (upload || (p.length > 0 && p[0].equals("download"))) p = Arrays.copyOfRange(p, 1, p.length);
        if (p.length < 3 || !p[0].equals("drive") || !p[1].equals("v2")) {
            sendError(ex, 404, "notFound", "Not Found");
            return;
        }
        String id = p.length > 3 ? URLDecoder.decode(p[3], "UTF-8") : null;
        if (p[2].equals("about") && method.equals("GET")) {
            JsonObject about = new JsonObject();
            about.addProperty("kind", "drive#about");
            about.addProperty("rootFolderId", ROOT_ID);
            sendJson(ex, 200, about);
            return;
        }
        if (!p[2].equals("files")) {
            sendError(ex, 404, "notFound", "Not Found");
            return;
        }
        boolean rootChildren = ROOT_ID.equals(id) && p.length == 5 && p[4].equals("children");
        if (id != null && !mItems.containsKey(id) && !rootChildren) {
            sendError(ex, 404, "notFound", "File not found: " + id);
            return;
        }
        if (upload) {
            upload(ex, method, id, query, body);
        } else if (id == null && method.equals("GET")) {
            sendList(ex, "drive#fileList", select(null, query.get("q")), false, query);
        } else if (id == null && method.equals("POST")) {
            Item item = newItem();
            applyMetadata(item, body);
            save(item, new byte[0]);
            sendJson(ex, 200, toJson(item));
        } else if (p.length == 5 && p[4].equals("children") && method.equals("GET")) {
            sendList(ex, "drive#childList", select(id, query.get("q")), true, query);
        } else if (p.length == 5 && p[4].equals("trash") && method.equals("POST")) {
            Item item = mItems.get(id);
            item.trashed = true;
            item.modified = System.currentTimeMillis();
            saveIndex();
            sendJson(ex, 200, toJson(item));
        } else if (p.length == 4 && method.equals("GET")) {
            Item item = mItems.get(id);
            if ("media".equals(query.get("alt"))) {
                send(ex, 200, item.mimeType, content(item));
            } else {
                sendJson(ex, 200, toJson(item));
            }
        } else if (p.length == 4 && (method.equals("PUT") || method.equals("PATCH"))) {
            Item item = mItems.get(id);
            applyMetadata(item, body);
            item.modified = System.currentTimeMillis();
            saveIndex();
            sendJson(ex, 200, toJson(item));
        } else {
            sendError(ex, 404, "notFound", "Not Found");
        }
    }

    // ------- media upload

    private void upload(HttpExchange ex, String method, String id, Map<String, String> query, byte[] body)
            throws IOException {
        String type = query.get("uploadType");
        Item item = id == null ? newItem() : mItems.get(id);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if ("media".equals(type)) {
            finishUpload(ex, item, id == null, body);
        } else if ("multipart".equals(type)) {
            List<byte[]> parts = multipart(body, contentType);
            if (parts.size() != 2) throw new IllegalArgumentException("multipart needs metadata and media");
            applyMetadata(item, parts.get(0));
            finishUpload(ex, item, id == null, parts.get(1));
        } else if ("resumable".equals(type) && !query.containsKey("upload_id")) {
            applyMetadata(item, body);
            Upload session = new Upload();
            session.item = item;
            session.created = id == null;
            String uploadId = UUID.randomUUID().toString();
            mUploads.put(uploadId, session);
            String location = mRootUrl + "upload/drive/v2/files" + (id == null ? "" : "/" + id)
                    + "?uploadType=resumable&upload_id=" + uploadId;
            ex.getResponseHeaders().add("Location", location);
            send(ex, 200, null, new byte[0]);
        } else if ("resumable".equals(type)) {
            Upload session = mUploads.get(query.get("upload_id"));
            if (session == null) {
                sendError(ex, 404, "notFound", "Upload session not found");
                return;
            }
            // Content-Range: "bytes first-last/total", "bytes first-last/*" or "bytes */total"
            Matcher m = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)")
                    .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
            if (!m.matches()) throw new IllegalArgumentException("Content-Range");
            if (m.group(2) != null && Long.parseLong(m.group(2)) == session.data.size()) session.data.write(body);
            if (!m.group(4).equals("*") && Long.parseLong(m.group(4)) == session.data.size()) {
                mUploads.remove(query.get("upload_id"));
                finishUpload(ex, session.item, session.created, session.data.toByteArray());
            } else {
                if (session.data.size() > 0)
                    ex.getResponseHeaders().add("Range", "bytes=0-" + (session.data.size() - 1));
                send(ex, 308, null, new byte[0]);
            }
        } else {
            throw new IllegalArgumentException("uploadType");
        }
    }

    private void finishUpload(HttpExchange ex, Item item, boolean created, byte[] data) throws IOException {
        if (created && item.title == null) item.title = "Untitled";
        save(item, data);
        sendJson(ex, 200, toJson(item));
    }

    private static List<byte[]> multipart(byte[] body, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
        if (!m.find()) throw new IllegalArgumentException("boundary");
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headersEnd = indexOf(body, crlf2, start);
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            parts.add(Arrays.copyOfRange(body, headersEnd + crlf2.length, end));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ------- storage

    private Item newItem() {
        Item item = new Item();
        item.id = UUID.randomUUID().toString().replace("-", "");
        item.parents.add(ROOT_ID);
        return item;
    }

    private void applyMetadata(Item item, byte[] json) {
        if (json.length == 0) return;
        JsonObject meta = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        if (meta.has("title")) item.title = meta.get("title").getAsString();
        if (meta.has("mimeType")) item.mimeType = meta.get("mimeType").getAsString();
        if (meta.has("parents") && meta.getAsJsonArray("parents").size() > 0) {
            item.parents.clear();
            for (JsonElement parent : meta.getAsJsonArray("parents"))
                item.parents.add(parent.getAsJsonObject().get("id").getAsString());
        }
    }

    private void save(Item item, byte[] data) throws IOException {
        Files.write(new File(mFolder, item.id).toPath(), data);
        item.size = data.length;
        item.md5 = md5(data);
        item.modified = System.currentTimeMillis();
        mItems.put(item.id, item);
        saveIndex();
    }

    private void saveIndex() throws IOException {
        Files.write(new File(mFolder, "index.json").toPath(),
                mGson.toJson(new ArrayList<>(mItems.values())).getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------- search (q)

    private List<Item> select(String parentId, String q) throws IOException {
        List<String> clauses = splitAnd(q);
        List<Item> result = new ArrayList<>();
        for (Item item : mItems.values()) {
            if (parentId != null && !item.parents.contains(parentId)) continue;
            boolean match = true;
            for (String clause : clauses) match &= matches(item, clause);
            if (match) result.add(item);
        }
        return result;
    }

    private static List<String> splitAnd(String q) {
        List<String> clauses = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) return clauses;
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\' && quoted && i + 1 < q.length()) {
                cur.append(c).append(q.charAt(++i));
                continue;
            }
            if (c == '\'') quoted = !quoted;
            if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
                clauses.add(cur.toString().trim());
                cur.setLength(0);
                i += 4;
                continue;
            }
            cur.append(c);
        }
        clauses.add(cur.toString().trim());
        return clauses;
    }

    private static final String VALUE = "'((?:[^'\\\\]|\\\\.)*)'";

    private boolean matches(Item item, String clause) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("(title|mimeType)\\s*(=|!=|contains)\\s*" + VALUE).matcher(clause)).matches()) {
            String field = m.group(1).equals("title") ? item.title : item.mimeType;
            String value = unescape(m.group(3));
            field = field == null ? "" : field;
            switch (m.group(2)) {
                case "=": return field.equals(value);
                case "!=": return !field.equals(value);
                default: return field.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
        }
        if ((m = Pattern.compile("fullText contains " + VALUE).matcher(clause)).matches()) {
            String value = unescape(m.group(1)).toLowerCase(Locale.ROOT);
            if (item.title != null && item.title.toLowerCase(Locale.ROOT).contains(value)) return true;
            return !item.isFolder() && new String(content(item), StandardCharsets.UTF_8)
                    .toLowerCase(Locale.ROOT).contains(value);
        }
        if ((m = Pattern.compile("trashed\\s*(=|!=)\\s*(true|false)").matcher(clause)).matches()) {
            return (item.trashed == Boolean.parseBoolean(m.group(2))) == m.group(1).equals("=");
        }
        if ((m = Pattern.compile(VALUE + "\\s+in\\s+parents").matcher(clause)).matches()) {
            return item.parents.contains(unescape(m.group(1)));
        }
        throw new IllegalArgumentException("Invalid query: " + clause);
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    // ------- JSON and HTTP

    private JsonObject toJson(Item item) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", item.id);
        json.addProperty("title", item.title);
        json.addProperty("mimeType", item.mimeType);
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", item.trashed);
        json.add("labels", labels);
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        json.addProperty("modifiedDate", rfc3339.format(new Date(item.modified)));
        JsonArray parents = new JsonArray();
        for (String parent : item.parents) {
            JsonObject ref = new JsonObject();
            ref.addProperty("kind", "drive#parentReference");
            ref.addProperty("id", parent);
            ref.addProperty("isRoot", ROOT_ID.equals(parent));
            parents.add(ref);
        }
        json.add("parents", parents);
        if (!item.isFolder()) {
            json.addProperty("downloadUrl", mRootUrl + "drive/v2/files/" + item.id + "?alt=media");
            json.addProperty("fileSize", String.valueOf(item.size));
            json.addProperty("md5Checksum", item.md5);
        }
        return json;
    }

    /** One page of the list; the page token is the index of the next page's first item. */
    private void sendList(HttpExchange ex, String kind, List<Item> items, boolean references, Map<String, String> query)
            throws IOException {
        JsonObject list = new JsonObject();
        list.addProperty("kind", kind);
        JsonArray array = new JsonArray();
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int to = Math.min(items.size(), from + (query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : pageSize));
        if (to < items.size()) list.addProperty("nextPageToken", String.valueOf(to));
        for (Item item : items.subList(Math.min(from, to), to)) {
            if (references) {
                JsonObject ref = new JsonObject();
                ref.addProperty("kind", "drive#childReference");
                ref.addProperty("id", item.id);
                array.add(ref);
            } else {
                array.add(toJson(item));
            }
        }
        list.add("items", array);
        sendJson(ex, 200, list);
    }

    private void sendError(HttpExchange ex, int code, String reason, String message) throws IOException {
        JsonObject error = new JsonObject();
        JsonArray errors = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        errors.add(item);
        error.add("errors", errors);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        if (code == 401) ex.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
        sendJson(ex, code, body);
    }

    private void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", mGson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } catch (java.io.EOFException e) {
            // an empty gzip body
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) query.put(URLDecoder.decode(pair, "UTF-8"), "");
            else query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}
