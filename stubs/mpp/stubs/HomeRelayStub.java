// Stand-in for the Google Home relay server that POSTHOME posts to: a small working replacement on
// 127.0.0.1. POST /status takes the status with its Authorization header (base64 JSON holding the
// Firebase token, location and update time) and keeps it per location; GET /status?location=NAME
// reads the last post back. Start in-process with HomeRelayStub.start(0), or on its own with
// main(port).
package mpp.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class HomeRelayStub {
    private final HttpServer server;
    private final Map<String, JsonObject> posts = new HashMap<>();

    private HomeRelayStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/status", this::handle);
        server.start();
    }

    public static HomeRelayStub start(int port) throws IOException {
        return new HomeRelayStub(port);
    }

    public static void main(String[] args) throws IOException {
        HomeRelayStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        System.out.println("Google Home relay stand-in at " + stub.getUrl());
    }

    /** The address for the wemoOnDrive.relayUrl setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/status";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if ("GET".equals(exchange.getRequestMethod())) {
            JsonObject post = posts.get(query == null ? null : query.replaceFirst("^location=", ""));
            if (post == null) DriveStub.sendBytes(exchange, 404, null);
            else DriveStub.send(exchange, 200, post);
            return;
        }
        JsonObject token;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            token = JsonParser.parseString(new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            DriveStub.sendBytes(exchange, 401, null);
            return;
        }
        if (!token.has("firebase") || !token.has("location")) {
            DriveStub.sendBytes(exchange, 401, null);
            return;
        }
        JsonObject post = new JsonObject();
        post.add("token", token);
        post.addProperty("sync", query != null && query.contains("sync=true"));
        post.add("status", JsonParser.parseString(new String(DriveStub.readBody(exchange), StandardCharsets.UTF_8)));
        posts.put(token.get("location").getAsString(), post);
        DriveStub.sendBytes(exchange, 200, null);
    }
}
