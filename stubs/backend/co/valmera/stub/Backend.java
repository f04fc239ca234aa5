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
    /** The org's sign-in settings and the app version it asks for (data.json's "settings", "appVersion"). */
    private final JsonObject settings;
    private final JsonObject appVersion;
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
        settings = data.has("settings") ? data.getAsJsonObject("settings") : new JsonObject();
        appVersion = data.has("appVersion") ? data.getAsJsonObject("appVersion") : new JsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/otp/generate", exchange -> handle(exchange, this::generateOtp));
        server.createContext("/v2/otp/resend", exchange -> handle(exchange, this::generateOtp));
        server.createContext("/v2/users/otp/login", exchange -> handle(exchange, this::loginWithOtp));
        server.createContext("/v2/users/token/refresh", exchange -> handle(exchange, this::refreshToken));
        server.createContext("/v2/orgs/details", exchange -> handle(exchange, this::orgDetails));
        server.createContext("/v2/orgs/settings", exchange -> handle(exchange, this::orgSettings));
        server.createContext("/v2/app/force-update", exchange -> handle(exchange, this::forceUpdate));
        server.createContext("/v2/users/check", exchange -> handle(exchange, this::checkUser));
        server.createContext("/v2/users/login", exchange -> handle(exchange, this::loginUser));
        server.createContext("/v2/orgs/login", exchange -> handle(exchange, this::guestLogin));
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
        return data(signIn(user));
    }

    /** Starts a session for the user: the login details that the app stores. */
    private JsonObject signIn(JsonObject user) {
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
        return data;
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
        JsonObject data = organization.deepCopy();
        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) data.add(entry.getKey(), entry.getValue());
        return data(data);
    }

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

    /** Whether the app's version must update: any version other than the org's current one does. */
    private Reply forceUpdate(HttpExchange exchange, JsonObject body) {
        String current = text(appVersion, "versionName");
        String version = query(exchange, "appVersion");
        JsonObject update = new JsonObject();
        update.addProperty("toUpdate", current != null && !current.equals(version) ? 1 : 0);
        update.addProperty("isForceUpdate", appVersion.has("isForceUpdate") && appVersion.get("isForceUpdate").getAsBoolean());
        update.addProperty("isEnableInAppUpdate", false);
        update.addProperty("versionName", current);
        update.addProperty("title", "Update available");
        update.addProperty("message", "Version " + current + " of the app is available.");
        JsonObject reply = new JsonObject();
        reply.add("forceUpdate", update);
        return new Reply(200, reply);
    }

    /** The contact that a sign-in SDK shared: the Truecaller profile's number, else the WhatsApp id. */
    private static String sharedContact(JsonObject body) {
        if (body.has("trueCallerProfile") && body.get("trueCallerProfile").isJsonObject()) {
            return text(body.getAsJsonObject("trueCallerProfile"), "phoneNumber");
        }
        String whatsappId = text(body, "whatsappId");
        return whatsappId != null && whatsappId.startsWith("91") ? whatsappId.substring(2) : whatsappId;
    }

    /** Whether a user has the shared contact: a signed-up user is signed in, else 404. */
    private Reply checkUser(HttpExchange exchange, JsonObject body) {
        String contact = sharedContact(body);
        JsonObject user = contact == null ? null : findUser(contact);
        if (user == null) return error(404, "No account is registered with this number");
        return data(signIn(user));
    }

    /** Signs in with a shared contact, registering the user first when there is none. */
    private Reply loginUser(HttpExchange exchange, JsonObject body) {
        JsonObject contact = body.has("contact") && body.get("contact").isJsonObject()
                ? body.getAsJsonObject("contact") : new JsonObject();
        String mobile = text(contact, "mobile");
        String email = text(contact, "email");
        JsonObject user = mobile != null && !mobile.isEmpty() ? findUser(mobile) : null;
        if (user == null && email != null && !email.isEmpty()) user = findUser(email);
        if (user == null) {
            if ((mobile == null || mobile.isEmpty()) && (email == null || email.isEmpty())) {
                return error(400, "Enter a mobile number or email");
            }
            int id = 0;
            for (JsonElement element : users) id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
            user = new JsonObject();
            user.addProperty("id", id + 1);
            user.addProperty("name", text(body, "name"));
            user.addProperty("mobile", mobile);
            user.addProperty("email", email);
            user.addProperty("type", body.has("type") ? body.get("type").getAsInt() : 2);
            users.add(user);
        }
        return data(signIn(user));
    }

    /** A guest session of the org, for exploring before signing up. */
    private Reply guestLogin(HttpExchange exchange, JsonObject body) {
        JsonObject guest = new JsonObject();
        guest.addProperty("id", 0);
        guest.addProperty("name", "Guest");
        guest.addProperty("type", 4);
        return data(signIn(guest));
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

    /** Runs the backend alone: java co.valmera.stub.Backend [port] [data file]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/backend/data.json");
        start(port, dataFile);
        System.out.println("Stand-in backend on http://127.0.0.1:" + port + "/");
    }
}
