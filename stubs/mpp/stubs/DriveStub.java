// Stand-in for Google Drive v3 and the Apps Script API: a small working replacement that the real
// Google client libraries talk to over HTTP on 127.0.0.1. It keeps folders, files, contents,
// descriptions, created times and comments, and runs the script functions the app calls
// (postData, notifyClients) plus two that read their effects back (getData, getMessages).
// Start in-process with DriveStub.start(0), or on its own with main(port).
package mpp.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStub {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern CLAUSE = Pattern.compile(
            "(\\w+)\\s*=\\s*'((?:\\\\.|[^'\\\\])*)'|'((?:\\\\.|[^'\\\\])*)'\\s+in\\s+parents|trashed\\s*=\\s*(true|false)");

    private final HttpServer server;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, JsonArray> comments = new HashMap<>();
    private final Map<String, JsonElement> sheetData = new HashMap<>();
    private final Map<String, JsonArray> messages = new HashMap<>();
    private int nextId = 1;

    private DriveStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DriveStub start(int port) throws IOException {
        return new DriveStub(port);
    }

    public static void main(String[] args) throws IOException {
        DriveStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Drive and Apps Script stand-in at " + stub.getUrl());
    }

    /** The root URL for the wemoOnDrive.driveUrl and wemoOnDrive.scriptUrl settings. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            // Any Authorization value is accepted here, unlike Drive, which rejects a token it
            // cannot verify.
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                send(exchange, 401, error(401, "Login Required"));
                return;
            }
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);
            // Download and upload paths are handled like plain Drive paths.
            String[] parts = path.replaceFirst("^/(upload/|download/)?drive/v3/", "").split("/");
            if (path.startsWith("/v1/scripts/") && path.endsWith(":run")) {
                send(exchange, 200, run(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
            } else if (!path.contains("drive/v3/files")) {
                send(exchange, 404, error(404, "Not found: " + path));
            } else if (parts.length == 1 && method.equals("GET")) {
                JsonObject result = new JsonObject();
                // Returns every match in one response, with no nextPageToken, and ignores fields,
                // pageSize and orderBy, unlike Drive.
                result.add("files", list(query.getOrDefault("q", "")));
                send(exchange, 200, result);
            } else if (parts.length == 1 && method.equals("POST")) {
                send(exchange, 200, create(exchange, body));
            } else if (!files.containsKey(parts[1])) {
                send(exchange, 404, error(404, "File not found: " + parts[1]));
            } else if (parts.length == 2 && method.equals("GET")) {
                // Metadata is returned whole whatever fields asks for, unlike Drive, which returns
                // only the requested fields.
                if ("media".equals(query.get("alt"))) sendBytes(exchange, 200, contents.getOrDefault(parts[1], new byte[0]));
                else send(exchange, 200, files.get(parts[1]));
            } else if (parts.length == 2 && method.equals("PATCH")) {
                send(exchange, 200, update(exchange, parts[1], body));
            } else if (parts.length == 3 && method.equals("GET")) {
                JsonObject result = new JsonObject();
                result.add("comments", comments.computeIfAbsent(parts[1], k -> new JsonArray()));
                send(exchange, 200, result);
            } else if (parts.length == 3 && method.equals("POST")) {
                JsonObject comment = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                comment.addProperty("id", "c" + nextId++);
                comment.addProperty("createdTime", Instant.now().toString());
                comments.computeIfAbsent(parts[1], k -> new JsonArray()).add(comment);
                send(exchange, 200, comment);
            } else if (parts.length == 4 && method.equals("DELETE")) {
                JsonArray list = comments.computeIfAbsent(parts[1], k -> new JsonArray());
                for (int i = 0; i < list.size(); i++)
                    if (parts[3].equals(list.get(i).getAsJsonObject().get("id").getAsString())) list.remove(i--);
                // Answers 204 even when no comment has that id, where Drive reports the comment as
                // not found.
                sendBytes(exchange, 204, null);
            } else {
                // Anything else, such as deleting a file, gets 400 here, though Drive supports it.
                send(exchange, 400, error(400, method + " " + path + " is not supported"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(400, e.toString()));
        }
    }

    private JsonArray list(String q) {
        JsonArray result = new JsonArray();
        for (JsonObject file : files.values()) {
            boolean match = true;
            Matcher m = CLAUSE.matcher(q);
            // Every clause found must match, and text the pattern cannot read (or, not, contains,
            // !=) is skipped rather than applied as Drive would apply it.
            while (match && m.find()) {
                if (m.group(1) != null) match = unescape(m.group(2)).equals(string(file, m.group(1)));
                else if (m.group(3) != null) match = file.getAsJsonArray("parents").contains(new Gson().toJsonTree(unescape(m.group(3))));
                else match = Boolean.parseBoolean(m.group(4)) == file.get("trashed").getAsBoolean();
            }
            if (match) result.add(file);
        }
        return result;
    }

    private JsonObject create(HttpExchange exchange, byte[] body) {
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", "f" + nextId++);
        file.addProperty("mimeType", "application/octet-stream");
        file.addProperty("createdTime", Instant.now().toString());
        file.addProperty("trashed", false);
        JsonArray parents = new JsonArray();
        parents.add("root");
        file.add("parents", parents);
        files.put(file.get("id").getAsString(), file);
        return update(exchange, file.get("id").getAsString(), body);
    }

    /** Applies metadata and content: JSON alone, a multipart/related upload, or plain media. */
    private JsonObject update(HttpExchange exchange, String id, byte[] body) {
        JsonObject file = files.get(id);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // Other query parameters, such as addParents and removeParents, are ignored, unlike Drive,
        // which moves the file with them. A file changes folders here only if the metadata body
        // sets parents.
        String uploadType = parseQuery(exchange.getRequestURI().getRawQuery()).get("uploadType");
        byte[] metadata = body;
        if ("multipart".equals(uploadType)) {
            String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
            metadata = partBody(parts[1]);
            contents.put(id, partBody(parts[2]));
        } else if ("media".equals(uploadType)) {
            metadata = new byte[0];
            contents.put(id, body);
        }
        if (metadata.length > 0) {
            JsonObject changes = JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : changes.entrySet()) file.add(entry.getKey(), entry.getValue());
        }
        return file;
    }

    private static byte[] partBody(String part) {
        String content = part.substring(part.indexOf("\r\n\r\n") + 4);
        if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
        return content.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Runs a script function and answers as the Apps Script API's Operation does. */
    private JsonObject run(JsonObject request) {
        String function = request.get("function").getAsString();
        JsonArray parameters = request.has("parameters") ? request.getAsJsonArray("parameters") : new JsonArray();
        boolean devMode = request.has("devMode") && request.get("devMode").getAsBoolean();
        JsonObject result = new JsonObject();
        // Only these four functions run here; Apps Script would run whatever the deployed project
        // defines.
        switch (function) {
            case "postData":
                sheetData.put(parameters.get(0).getAsString() + "!" + parameters.get(1).getAsString(), parameters.get(2));
                result.addProperty("result", "posted");
                break;
            case "notifyClients":
                for (JsonElement client : parameters.get(0).getAsJsonArray()) {
                    JsonObject message = new JsonObject();
                    message.add("message", parameters.get(1));
                    message.add("time", parameters.get(2));
                    message.addProperty("devMode", devMode);
                    messages.computeIfAbsent(client.getAsString(), k -> new JsonArray()).add(message);
                }
                result.addProperty("result", parameters.get(0).getAsJsonArray().size());
                break;
            case "getData":
                result.add("result", sheetData.get(parameters.get(0).getAsString() + "!" + parameters.get(1).getAsString()));
                break;
            case "getMessages":
                result.add("result", messages.getOrDefault(parameters.get(0).getAsString(), new JsonArray()));
                break;
            default:
                JsonObject operation = new JsonObject();
                operation.addProperty("done", true);
                operation.add("error", error(404, "Script function not found: " + function).get("error"));
                return operation;
        }
        JsonObject operation = new JsonObject();
        operation.addProperty("done", true);
        operation.add("response", result);
        return operation;
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : null;
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return result;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        sendBytes(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, (bytes == null || bytes.length == 0) ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) out.write(bytes);
        }
    }
}
