// Stand-in for the SDK's server, written for local runs and tests (the API is listed in the README).
// Run with the JDK alone:  java stubs/StandInServer.java <port> <data folder>   (port 0 = pick a free one)
// Listens on 127.0.0.1 only and prints one line "STANDIN_PORT=<port>" to stdout when ready.
//   GET  /config?userId=..  -> <data>/config-<userId>.json if there is one, else <data>/config.json
//                              (header apiKey must be present and non-empty, else 401)
//   POST /events, /identify -> body kept in memory in arrival order, answer 200 {"ok":true}
//   GET  /received          -> {"events":[E...],"identify":[A...]} where E are the elements of each /events
//                              body's "events" array (flattened, in arrival order) and A is each /identify
//                              body's "attributes" value; bodies are taken as the JSON text they arrived as
//                              (bodies are assumed to be valid JSON; ones without those members add nothing)
//   GET or POST /reset      -> clears what was received, answer 200 {"ok":true}
//   GET  /<path>            -> the file <data>/<path> (404 if missing or the path holds ".."), typed by extension
// In every served .json and .m3u8 file the text ${base} becomes http://127.0.0.1:<port>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
    static final List<String[]> received = new ArrayList<>(); // {path, body}
    static Path data;
    static String base;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java StandInServer.java <port> <data folder>");
            System.exit(2);
        }
        data = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        int port = server.getAddress().getPort();
        base = "http://127.0.0.1:" + port;
        System.out.println("STANDIN_PORT=" + port);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/reset") && (method.equals("GET") || method.equals("POST"))) {
                synchronized (received) { received.clear(); }
                send(ex, 200, "application/json", "{\"ok\":true}");
            } else if (method.equals("POST") && (path.equals("/events") || path.equals("/identify"))) {
                synchronized (received) { received.add(new String[]{path, body}); }
                send(ex, 200, "application/json", "{\"ok\":true}");
            } else if (!method.equals("GET")) {
                send(ex, 405, "text/plain", "method not allowed");
            } else if (path.equals("/received")) {
                send(ex, 200, "application/json", receivedJson());
            } else if (path.equals("/config")) {
                String key = ex.getRequestHeaders().getFirst("apiKey");
                if (key == null || key.trim().isEmpty()) send(ex, 401, "application/json", "{\"error\":\"apiKey missing\"}");
                else {
                    String query = ex.getRequestURI().getQuery();
                    String own = "config-" + (query != null && query.startsWith("userId=") ? query.substring(7) : "") + ".json";
                    sendFile(ex, Files.isRegularFile(data.resolve(own)) ? own : "config.json");
                }
            } else {
                sendFile(ex, path.substring(1));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static void sendFile(HttpExchange ex, String rel) throws IOException {
        Path file = data.resolve(rel).normalize();
        if (rel.isEmpty() || rel.contains("..") || !file.startsWith(data) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String name = file.getFileName().toString().toLowerCase();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".ttf") ? "font/ttf" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(file);
        if (name.endsWith(".json") || name.endsWith(".m3u8")) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("${base}", base).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, type, bytes);
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String receivedJson() {
        List<String> events = new ArrayList<>();
        List<String> identify = new ArrayList<>();
        synchronized (received) {
            for (String[] r : received) {
                if (r[0].equals("/events")) {
                    String list = member(r[1], "events");
                    if (list != null && list.startsWith("[") && !list.substring(1, list.length() - 1).trim().isEmpty()) {
                        events.add(list.substring(1, list.length() - 1).trim());
                    }
                } else {
                    String attributes = member(r[1], "attributes");
                    if (attributes != null) identify.add(attributes);
                }
            }
        }
        return "{\"events\":[" + String.join(",", events) + "],\"identify\":[" + String.join(",", identify) + "]}";
    }

    /** Raw text of the value of a top-level member of a JSON object text, or null when absent or unreadable. */
    static String member(String json, String key) {
        try {
            int i = ws(json, 0);
            if (json.charAt(i) != '{') return null;
            i = ws(json, i + 1);
            while (json.charAt(i) == '"') {
                int keyEnd = skip(json, i);
                String name = json.substring(i, keyEnd);
                i = ws(json, keyEnd);
                if (json.charAt(i) != ':') return null;
                int start = ws(json, i + 1);
                int end = skip(json, start);
                if (name.equals("\"" + key + "\"")) return json.substring(start, end);
                i = ws(json, end);
                if (json.charAt(i) != ',') return null;
                i = ws(json, i + 1);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    static int ws(String s, int i) {
        while (Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /** Index just past the JSON value that starts at i (strings, objects and arrays may nest). */
    static int skip(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') { inString = false; if (depth == 0) return i + 1; }
            } else if (c == '"') inString = true;
            else if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') { if (depth == 0) return i; if (--depth == 0) return i + 1; }
            else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) return i;
        }
        if (depth != 0 || inString) throw new IllegalArgumentException("unterminated value");
        return i;
    }
}
