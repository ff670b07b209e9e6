// Stand-in for the SpRecord cloud service: a small HTTP server on 127.0.0.1 that stores each upload.
package server.sprecord;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /accounts/token (partner, email) gives the e-mail's token; GET /accounts/isset (partner, user)
 * tells whether a token is valid; POST /records (multipart or form) from a known user stores the
 * fields and the file under storeDir/&lt;id&gt;/ and answers the new id. Others get "success":false.
 */
public class SpRecordServer {
    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    private final HttpServer server;
    private final File storeDir;
    private final Map<String, String> tokensByEmail = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int lastId = 0;

    /** Listens on 127.0.0.1 at the port (0: any free one). */
    public SpRecordServer(int port, File storeDir) throws IOException {
        this.storeDir = storeDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** "METHOD path" of each request, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
        String answer;
        int status = 200;
        if (path.equals("/accounts/token") && fields.get("email") != null && !fields.get("email").isEmpty()) {
            String token = tokensByEmail.get(fields.get("email"));
            if (token == null)
                tokensByEmail.put(fields.get("email"), token = UUID.randomUUID().toString());
            answer = answer(true, token);
        } else if (path.equals("/accounts/isset")) {
            answer = answer(tokensByEmail.containsValue(fields.get("user")), null);
        } else if (path.equals("/records") && exchange.getRequestMethod().equals("POST")) {
            Map<String, byte[]> files = new HashMap<>();
            fields.putAll(parseBody(exchange, files));
            if (tokensByEmail.containsValue(fields.get("user"))) {
                String id = String.valueOf(++lastId);
                store(new File(storeDir, id), fields, files);
                answer = answer(true, id);
            } else {
                status = 401;
                answer = answer(false, null);
            }
        } else {
            status = 404;
            answer = answer(false, null);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(boolean success, String id) {
        return "{\"success\":" + success + ",\"data\":{" + (id == null ? "" : "\"id\":\"" + id + "\"") + "}}";
    }

    private static void store(File dir, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        if (!dir.mkdirs())
            throw new IOException("cannot create " + dir);
        Properties properties = new Properties();
        properties.putAll(fields);
        try (OutputStream out = new FileOutputStream(new File(dir, "fields.properties"))) {
            properties.store(out, null);
        }
        for (Map.Entry<String, byte[]> file : files.entrySet())
            try (OutputStream out = new FileOutputStream(new File(dir, new File(file.getKey()).getName()))) {
                out.write(file.getValue());
            }
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return fields;
    }

    /** Text fields of a form or multipart body; the multipart files go into files by file name. */
    private static Map<String, String> parseBody(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (type == null)
            return new HashMap<>();
        if (type.startsWith("application/x-www-form-urlencoded"))
            return parseForm(new String(body, StandardCharsets.UTF_8));
        Map<String, String> fields = new HashMap<>();
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || b < 0)
            return fields;
        byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // past the delimiter's CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = new byte[next - 2 - (headersEnd + 4)]; // the CRLF before the delimiter is not content
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            Matcher m = DISPOSITION.matcher(headers);
            if (m.find()) {
                if (m.group(2) != null)
                    files.put(m.group(2), content);
                else
                    fields.put(m.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
