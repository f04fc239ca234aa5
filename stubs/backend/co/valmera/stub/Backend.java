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

    private Backend(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        organization = data.getAsJsonObject("organization");
        users = data.getAsJsonArray("users");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/otp/generate", exchange -> handle(exchange, this::generateOtp));
        server.createContext("/v2/otp/resend", exchange -> handle(exchange, this::generateOtp));
        server.createContext("/v2/users/otp/login", exchange -> handle(exchange, this::loginWithOtp));
        server.createContext("/v2/users/token/refresh", exchange -> handle(exchange, this::refreshToken));
        server.createContext("/v2/orgs/details", exchange -> handle(exchange, this::orgDetails));
        server.createContext("/v2/orgs/settings", exchange -> handle(exchange, this::orgSettings));
        server.createContext("/v2/users/deeplink", exchange -> handle(exchange, this::saveDeeplink));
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

    /** The deeplinks that users opened, in order, each with the id of the user who opened it. */
    private final JsonArray deeplinks = new JsonArray();

    /** Keeps the opened deeplink ({"deeplink":{"screen":...}}) for the signed-in user. */
    private Reply saveDeeplink(HttpExchange exchange, JsonObject body) {
        Integer userId = tokens.get(exchange.getRequestHeaders().getFirst("x-access-token"));
        if (userId == null) return unauthorized(true);
        if (!body.has("deeplink") || !body.get("deeplink").isJsonObject()) return error(400, "No deeplink given");
        JsonObject deeplink = body.getAsJsonObject("deeplink").deepCopy();
        deeplink.addProperty("userId", userId);
        deeplinks.add(deeplink);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Deeplink saved");
        return new Reply(200, reply);
    }

    /** The deeplinks opened so far, oldest first. */
    public synchronized JsonArray deeplinks() {
        return deeplinks.deepCopy();
    }

    /** Runs the backend alone: java co.valmera.stub.Backend [port] [data file]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/backend/data.json");
        start(port, dataFile);
        System.out.println("Stand-in backend on http://127.0.0.1:" + port + "/");
    }
}
