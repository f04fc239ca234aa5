package co.valmera.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in backend (not the product's server): a small HTTP server on 127.0.0.1 that keeps its
 * state in memory and answers the app's calls in the JSON shapes its models read. It starts with
 * the organisation and users of stubs/backend/data.json. It sends no SMS or email: each OTP that
 * it makes is printed ("OTP for ...") and kept, and only that OTP signs in.
 */
public final class Backend {

    private final HttpServer server;
    private final JsonObject organization;
    private final JsonArray users;
    private final SecureRandom random = new SecureRandom();
    /** OTP sessions by id: the contact that asked and the OTP sent to it. */
    private final Map<Long, String[]> sessions = new HashMap<>();
    /** Signed-in sessions: access token to user id, and refresh token to user id. */
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private long nextSessionId = 1000;
    /** The chat categories offered, and each user's chosen category ids. */
    private final JsonArray categories;
    private final Map<Integer, JsonArray> userCategories = new HashMap<>();
    /** Each user's account settings (loginToggle, apkUpdate, customGrading), made on first use. */
    private final Map<Integer, JsonObject> userSettings = new HashMap<>();

    private Backend(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        organization = data.getAsJsonObject("organization");
        users = data.getAsJsonArray("users");
        categories = data.has("categories") ? data.getAsJsonArray("categories") : new JsonArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/otp/generate", exchange -> handle(exchange, this::generateOtp));
        server.createContext("/v2/otp/resend", exchange -> handle(exchange, this::generateOtp));
        server.createContext("/v2/users/otp/login", exchange -> handle(exchange, this::loginWithOtp));
        server.createContext("/v2/users/token/refresh", exchange -> handle(exchange, this::refreshToken));
        server.createContext("/v2/orgs/details", exchange -> handle(exchange, this::orgDetails));
        server.createContext("/v2/orgs/settings", exchange -> handle(exchange, this::orgSettings));
        server.createContext("/v2/chat/categories", exchange -> handle(exchange, this::categories));
        server.createContext("/v2/users/settings", exchange -> handle(exchange, this::settings));
        server.createContext("/v2/users/logout", exchange -> handle(exchange, this::logout));
    }

    /** Starts the backend on 127.0.0.1:port with the data file's organisation and users. */
    public static Backend start(int port, Path dataFile) throws IOException {
        Backend backend = new Backend(port, dataFile);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Ends every signed-in session, as when the user signs out everywhere: their tokens stop working. */
    public synchronized void endSessions() {
        tokens.clear();
        refreshTokens.clear();
    }

    /** The OTP last sent to a mobile number or email, as a user would read it from the message. */
    public synchronized String lastOtpFor(String contact) {
        String otp = null;
        for (String[] session : sessions.values()) {
            if (session[0].equals(contact)) otp = session[1];
        }
        return otp;
    }

    private interface Handler {
        Reply apply(HttpExchange exchange, JsonObject body);
    }

    private static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return new Reply(status, body);
    }

    private static Reply data(JsonObject data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return new Reply(200, body);
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = JsonParser.parseReader(in);
            synchronized (this) {
                reply = handler.apply(exchange, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
            }
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        }
        byte[] bytes = new Gson().newBuilder().serializeNulls().create().toJson(reply.body)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contactOf(JsonObject body) {
        if (body.has("mobile") && !body.get("mobile").isJsonNull()) return body.get("mobile").getAsString();
        if (body.has("email") && !body.get("email").isJsonNull()) return body.get("email").getAsString();
        return null;
    }

    private Reply generateOtp(HttpExchange exchange, JsonObject body) {
        String contact = contactOf(body);
        if (contact == null || contact.isEmpty()) return error(400, "Enter a mobile number or email");
        String otp = String.format("%04d", random.nextInt(10000));
        long sessionId = nextSessionId++;
        sessions.put(sessionId, new String[]{contact, otp});
        System.out.println("OTP for " + contact + ": " + otp + " (session " + sessionId + ")");
        JsonObject data = new JsonObject();
        data.addProperty("sessionId", sessionId);
        return data(data);
    }

    private JsonObject findUser(String contact) {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (contact.equals(text(user, "mobile")) || contact.equalsIgnoreCase(String.valueOf(text(user, "email")))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject findUserById(int id) {
        for (JsonElement element : users) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private Reply loginWithOtp(HttpExchange exchange, JsonObject body) {
        String contact = contactOf(body);
        String[] session = body.has("sessionId") ? sessions.get(body.get("sessionId").getAsLong()) : null;
        if (contact == null || session == null || !session[0].equals(contact)
                || !session[1].equals(text(body, "otp"))) {
            Reply reply = error(400, "The OTP is incorrect. Please try again.");
            reply.body.addProperty("isOtpError", true);
            return reply;
        }
        JsonObject user = findUser(contact);
        if (user == null) return error(404, "No account is registered with " + contact);
        sessions.values().remove(session);

        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsInt());
        JsonObject data = new JsonObject();
        data.add("user", userJson(user));
        data.addProperty("token", token);
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, user.get("id").getAsInt());
        data.addProperty("refreshToken", refreshToken);
        data.addProperty("tokenExpiryTime", String.valueOf(System.currentTimeMillis() + 86_400_000L));
        data.addProperty("userCreatedDate", "2026-01-01");
        data.add("organization", organization.deepCopy());
        for (String key : new String[]{"tutorId", "qualification", "experience", "studentId", "course",
                "institution", "parentId"}) {
            data.add(key, user.has(key) ? user.get(key) : JsonNull.INSTANCE);
        }
        for (String key : new String[]{"premiumExpiry", "premiumStatus", "premiumType", "isCaretaker",
                "caretakerPermissions", "upgradeToPro"}) {
            data.add(key, JsonNull.INSTANCE);
        }
        data.add("parents", related(user, "parentUserIds"));
        data.add("children", related(user, "childUserIds"));
        return data(data);
    }

    private static Reply unauthorized(boolean tokenExpired) {
        Reply reply = error(401, tokenExpired ? "Your session has expired" : "Please sign in again");
        reply.body.addProperty("tokenExpired", tokenExpired);
        return reply;
    }

    private Reply refreshToken(HttpExchange exchange, JsonObject body) {
        Integer userId = refreshTokens.get(text(body, "refreshToken"));
        if (userId == null) return unauthorized(false);
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("tokenExpiryTime", String.valueOf(System.currentTimeMillis() + 86_400_000L));
        return data(data);
    }

    private Reply orgDetails(HttpExchange exchange, JsonObject body) {
        if (!tokens.containsKey(exchange.getRequestHeaders().getFirst("x-access-token"))) {
            return unauthorized(true);
        }
        JsonObject data = new JsonObject();
        data.add("organizationDetails", organization.deepCopy());
        return data(data);
    }

    /** The org's settings for the sign-in screens; they need no session. */
    private Reply orgSettings(HttpExchange exchange, JsonObject body) {
        return data(organization.deepCopy());
    }

    private JsonArray related(JsonObject user, String key) {
        JsonArray list = new JsonArray();
        if (user.has(key)) {
            for (JsonElement id : user.getAsJsonArray(key)) list.add(userJson(findUserById(id.getAsInt())));
        }
        return list;
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"id", "name", "mobile", "email", "type", "studentId"}) {
            if (user.has(key)) json.add(key, user.get(key));
        }
        json.addProperty("exists", 1);
        json.addProperty("signedUp", 1);
        return json;
    }

    /** The signed-in user of the request's access token, or null. */
    private Integer userOf(HttpExchange exchange) {
        return tokens.get(exchange.getRequestHeaders().getFirst("x-access-token"));
    }

    /** The value of a query parameter, or null. */
    private static String query(HttpExchange exchange, String key) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private JsonObject findCategory(int id) {
        for (JsonElement element : categories) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        }
        return null;
    }

    /**
     * GET lists the categories with the chosen ones: those of selectedIds when given, else the
     * user's saved ones. POST saves the user's choice (categoryIds).
     */
    private Reply categories(HttpExchange exchange, JsonObject body) {
        Integer userId = userOf(exchange);
        if (userId == null) return unauthorized(true);
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonArray chosen = new JsonArray();
            if (body.has("categoryIds")) {
                for (JsonElement id : body.getAsJsonArray("categoryIds")) {
                    if (findCategory(id.getAsInt()) == null) return error(400, "No category " + id);
                    if (!chosen.contains(id)) chosen.add(id.getAsInt());
                }
            }
            userCategories.put(userId, chosen);
            JsonObject data = new JsonObject();
            data.addProperty("message", "You have joined the community groups of " + chosen.size()
                    + (chosen.size() == 1 ? " category." : " categories."));
            data.add("deeplink", JsonNull.INSTANCE);
            return data(data);
        }
        JsonArray chosenIds = new JsonArray();
        String selectedIds = query(exchange, "selectedIds");
        if (selectedIds != null && !selectedIds.isEmpty()) {
            for (String id : selectedIds.split(",")) chosenIds.add(Integer.parseInt(id.trim()));
        } else if (userCategories.containsKey(userId)) {
            chosenIds = userCategories.get(userId);
        }
        JsonArray selected = new JsonArray();
        for (JsonElement id : chosenIds) {
            JsonObject category = findCategory(id.getAsInt());
            if (category != null) selected.add(category.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("categories", categories.deepCopy());
        data.add("selectedCategories", selected);
        return data(data);
    }

    /**
     * GET gives the user's settings; POST changes those of its keys that it names (each 1 or 0).
     * A tutor starts with APK updates off and custom grading not set up; others have neither (-1).
     */
    private Reply settings(HttpExchange exchange, JsonObject body) {
        Integer userId = userOf(exchange);
        if (userId == null) return unauthorized(true);
        JsonObject settings = userSettings.computeIfAbsent(userId, id -> {
            boolean tutor = findUserById(id).get("type").getAsInt() == 1;
            JsonObject fresh = new JsonObject();
            fresh.addProperty("loginToggle", 0);
            fresh.addProperty("apkUpdate", tutor ? 0 : -1);
            fresh.addProperty("customGrading", tutor ? 0 : -1);
            fresh.addProperty("latestApkVersionCode", 0);
            return fresh;
        });
        if ("POST".equals(exchange.getRequestMethod())) {
            for (String key : new String[]{"loginToggle", "apkUpdate", "customGrading"}) {
                if (!body.has(key)) continue;
                int value = body.get(key).getAsInt();
                if (value != 0 && value != 1) return error(400, key + " must be 1 or 0");
                if (settings.get(key).getAsInt() == -1) return error(400, key + " is not available to this user");
                settings.addProperty(key, value);
            }
        }
        return data(settings.deepCopy());
    }

    /** Ends the session of the request's access token. */
    private Reply logout(HttpExchange exchange, JsonObject body) {
        Integer userId = userOf(exchange);
        if (userId == null) return unauthorized(false);
        tokens.remove(exchange.getRequestHeaders().getFirst("x-access-token"));
        refreshTokens.values().removeIf(userId::equals);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Signed out");
        return new Reply(200, reply);
    }

    /** Runs the backend alone: java co.valmera.stub.Backend [port] [data file]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/backend/data.json");
        start(port, dataFile);
        System.out.println("Stand-in backend on http://127.0.0.1:" + port + "/");
    }
}
