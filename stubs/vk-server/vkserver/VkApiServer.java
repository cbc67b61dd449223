/*
 * Unlike VK's API, it checks no access token, so every request is answered from the data it was
 * given.
 */
package vkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for VK's API server, which can't be had here. It listens on api.vk.com:443 over HTTPS:
 * the JVM's jdk.net.hosts.file setting maps that name to this machine, and the certificate is the
 * one in the JVM's javax.net.ssl.keyStore. It answers the methods the app calls (users.get,
 * friends.get, groups.get, audio.get, audio.getRecommendations) from the data it is given, in VK's
 * shapes, and any other method, or an owner it has no data for, with VK's error object.
 */
public class VkApiServer {
    private final JSONObject user;
    private final List<Object> friends = new ArrayList<>();
    private final List<Object> groups = new ArrayList<>();
    private final Map<String, List<Object>> audioByOwner = new HashMap<>();
    private final List<Object> recommendations = new ArrayList<>();
    private HttpsServer server;

    /** @param user the signed-in user, or null when users.get is to fail */
    public VkApiServer(JSONObject user) {
        this.user = user;
    }

    public VkApiServer friend(JSONObject friend) {
        friends.add(friend);
        return this;
    }

    public VkApiServer group(JSONObject group) {
        groups.add(group);
        return this;
    }

    /** @param ownerId a user's id, or minus a group's id */
    public VkApiServer audio(String ownerId, JSONObject track) {
        audioByOwner.computeIfAbsent(ownerId, k -> new ArrayList<>()).add(track);
        return this;
    }

    public VkApiServer recommendation(JSONObject track) {
        recommendations.add(track);
        return this;
    }

    public VkApiServer start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("api.vk.com", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/method/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/method/".length());
        // the SDK POSTs its parameters as a form body
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer;
        try {
            answer = answer(method, parse(body)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject answer(String method, Map<String, String> params) throws JSONException {
        switch (method) {
            case "users.get":
                if (user == null) {
                    return error(113, "Invalid user id", params);
                }
                return new JSONObject().put("response", new JSONArray().put(user));
            case "friends.get":
                // Full user objects are returned whatever fields were asked for, whereas VK's
                // friends.get gives bare ids unless fields is set.
                return list(friends, params);
            case "groups.get":
                if ("1".equals(params.get("extended"))) {
                    return list(groups, params);
                }
                List<Object> ids = new ArrayList<>();
                for (Object group : groups) {
                    ids.add(((JSONObject) group).get("id"));
                }
                return list(ids, params);
            case "audio.get":
                List<Object> tracks = audioByOwner.get(params.get("owner_id"));
                if (tracks == null) {
                    return error(15, "Access denied", params);
                }
                return list(tracks, params);
            case "audio.getRecommendations":
                return list(recommendations, params);
            default:
                return error(3, "Unknown method passed", params);
        }
    }

    private static JSONObject list(List<Object> items, Map<String, String> params) throws JSONException {
        // Only count is honoured; offset is ignored, so every page starts at the first item,
        // whereas VK's list methods skip offset items.
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : items.size();
        JSONArray page = new JSONArray();
        for (int i = 0; i < Math.min(count, items.size()); i++) {
            page.put(items.get(i));
        }
        return new JSONObject().put("response", new JSONObject().put("count", items.size()).put("items", page));
    }

    private static JSONObject error(int code, String message, Map<String, String> params) throws JSONException {
        JSONArray requestParams = new JSONArray();
        for (Map.Entry<String, String> param : params.entrySet()) {
            requestParams.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
        }
        return new JSONObject().put("error", new JSONObject()
                .put("error_code", code).put("error_msg", message).put("request_params", requestParams));
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
