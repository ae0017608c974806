package com.beldavia.letzplay.apistub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the LetzPlay service's API, which can't be reached here: a small HTTP server on this
 * machine's loopback with the three calls that the app makes. Accounts and device info live in
 * memory for as long as the server runs.
 * <ul>
 * <li>POST / (signup): makes an account for user[email] with user[password] and answers its new
 * token as {"token": ...}; an email that has an account already gets no token.</li>
 * <li>POST /login: answers the token of the account user[login] for the right user[password], no
 * token otherwise.</li>
 * <li>POST /u/device-info: keeps the fields under the user[token] they carry, answers plain text.</li>
 * </ul>
 */
public class ApiServer {
    private static final Type FIELDS = new TypeToken<Map<String, String>>() {
    }.getType();

    private final HttpServer server;
    /** Email to {password, token}. */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> deviceInfo = new ConcurrentHashMap<>();

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server and returns the address to give the app. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String> getDeviceInfo(String token) {
        return deviceInfo.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields;
        try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            fields = new Gson().fromJson(body, FIELDS);
        } catch (RuntimeException e) {
            fields = null;
        }
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || fields == null) {
            answer(exchange, 400, "text/plain", "bad request");
        } else if (path.equals("/")) {
            answer(exchange, 200, "application/json", token(signup(fields)));
        } else if (path.equals("/login")) {
            answer(exchange, 200, "application/json", token(login(fields)));
        } else if (path.equals("/u/device-info") && fields.get("user[token]") != null) {
            deviceInfo.put(fields.get("user[token]"), fields);
            answer(exchange, 200, "text/plain", "device info saved");
        } else {
            answer(exchange, 404, "text/plain", "not found");
        }
    }

    private String signup(Map<String, String> fields) {
        String email = fields.get("user[email]");
        String password = fields.get("user[password]");
        if (email == null || password == null) return null;
        String token = UUID.randomUUID().toString();
        return accounts.putIfAbsent(email, new String[]{password, token}) == null ? token : null;
    }

    private String login(Map<String, String> fields) {
        String[] account = accounts.get(String.valueOf(fields.get("user[login]")));
        return account != null && account[0].equals(fields.get("user[password]")) ? account[1] : null;
    }

    private static String token(String token) {
        JsonObject answer = new JsonObject();
        if (token != null) answer.addProperty("token", token);
        return answer.toString();
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in on the port given, 8080 without one, until the process is ended. */
    public static void main(String[] args) throws IOException {
        String address = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("LetzPlay API stand-in at " + address);
    }
}
