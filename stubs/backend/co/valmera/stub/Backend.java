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
import java.net.URLDecoder;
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
    /** Batches: code, name, owner, students ({userId, isStudentActive}) and join requests (user ids). */
    private final JsonArray batches;
    /** The bottom tabs of the home screens. */
    private final JsonArray tabs;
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
    /** The chat's conversations, with their participants' user ids and last message. */
    private final JsonArray conversations;
    /** Message receipts received: conversationId, messageId, type and the user who sent it. */
    private final JsonArray receipts = new JsonArray();
    /** The chat categories offered, and each user's chosen category ids. */
    private final JsonArray categories;
    private final Map<Integer, JsonArray> userCategories = new HashMap<>();
    /** Each user's account settings (loginToggle, apkUpdate, customGrading), made on first use. */
    private final Map<Integer, JsonObject> userSettings = new HashMap<>();

    private Backend(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        organization = data.getAsJsonObject("organization");
        users = data.getAsJsonArray("users");
        batches = data.has("batches") ? data.getAsJsonArray("batches") : new JsonArray();
        tabs = data.has("tabs") ? data.getAsJsonArray("tabs") : new JsonArray();
        conversations = data.has("conversations") ? data.getAsJsonArray("conversations") : new JsonArray();
        categories = data.has("categories") ? data.getAsJsonArray("categories") : new JsonArray();
        settings = data.has("settings") ? data.getAsJsonObject("settings") : new JsonObject();
        appVersion = data.has("appVersion") ? data.getAsJsonObject("appVersion") : new JsonObject();
        toolbarItems = data.has("toolbarItems") ? data.getAsJsonArray("toolbarItems") : new JsonArray();
        roadblocks = data.has("roadblocks") ? data.getAsJsonArray("roadblocks") : new JsonArray();
        notifications = data.has("notifications") ? data.getAsJsonArray("notifications") : new JsonArray();
        loadBatchesAndClasses(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/otp/generate", exchange -> handle(exchange, this::generateOtp));
        server.createContext("/v2/otp/resend", exchange -> handle(exchange, this::resendOtp));
        server.createContext("/v2/users/otp/login", exchange -> handle(exchange, this::loginWithOtp));
        server.createContext("/v2/users/token/refresh", exchange -> handle(exchange, this::refreshToken));
        server.createContext("/v2/orgs/details", exchange -> handle(exchange, this::orgDetails));
        server.createContext("/v2/orgs/settings", exchange -> handle(exchange, this::orgSettings));
        server.createContext("/v2/users/tabs", exchange -> handle(exchange, this::bottomTabs));
        server.createContext("/v2/users/children", exchange -> handle(exchange, this::children));
        server.createContext("/v2/batches/", exchange -> handle(exchange, this::batches));
        server.createContext("/v2/courses/", exchange -> handle(exchange, this::courseStudents));
        server.createContext("/v2/chat/conversations", exchange -> handle(exchange, this::conversations));
        server.createContext("/v2/chat/tutors", exchange -> handle(exchange, this::chatTutors));
        server.createContext("/v2/chat/receipts", exchange -> handle(exchange, this::messageReceipt));
        server.createContext("/v2/chat/categories", exchange -> handle(exchange, this::categories));
        server.createContext("/v2/users/settings", exchange -> handle(exchange, this::settings));
        server.createContext("/v2/users/logout", exchange -> handle(exchange, this::logout));
        server.createContext("/v2/users/deeplink", exchange -> handle(exchange, this::saveDeeplink));
        server.createContext("/v2/app/force-update", exchange -> handle(exchange, this::forceUpdate));
        server.createContext("/v2/users/check", exchange -> handle(exchange, this::checkUser));
        server.createContext("/v2/users/login", exchange -> handle(exchange, this::loginUser));
        server.createContext("/v2/orgs/login", exchange -> handle(exchange, this::guestLogin));
        server.createContext("/v2/users/otp/guest/login", exchange -> handle(exchange, this::otpSignUp));
        server.createContext("/v2/users/feed", exchange -> handle(exchange, this::homeFeed));
        server.createContext("/v2/users/batches", exchange -> handle(exchange, this::userBatches));
        server.createContext("/v2/users/reports", exchange -> handle(exchange, this::reports));
        server.createContext("/v2/home/toolbar", exchange -> handle(exchange, this::toolbar));
        server.createContext("/v2/home/roadblocks", exchange -> handle(exchange, this::roadblocks));
        server.createContext("/v2/users/terms", exchange -> handle(exchange, this::terms));
        server.createContext("/v2/orgs/users", exchange -> handle(exchange, this::orgUsers));
        server.createContext("/v2/profiles/", exchange -> handle(exchange, this::profiles));
        server.createContext("/v2/students/", exchange -> handle(exchange, this::studentStatus));
        server.createContext("/v2/parents", exchange -> handle(exchange, this::parents));
        server.createContext("/v2/users/profile", exchange -> handle(exchange, this::editProfile));
        server.createContext("/v2/tutors/bank-details", exchange -> handle(exchange, this::bankDetails));
        server.createContext("/v2/files", this::files);
        server.createContext("/v2/events", exchange -> handle(exchange, this::events));
        server.createContext("/v2/notifications", exchange -> handle(exchange, this::notifications));
        server.createContext("/v2/batch-tabs/", exchange -> handle(exchange, this::batchTabs));
        server.createContext("/v2/classes", exchange -> handle(exchange, this::classes));
        server.createContext("/v2/batch-progress", exchange -> handle(exchange, this::batchProgress));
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

    /** A guest session of the org, for exploring before signing up, where the org allows guests. */
    private Reply guestLogin(HttpExchange exchange, JsonObject body) {
        if (!"1".equals(text(settings, "guestLoginEnabled"))) return error(403, "This institute does not allow guests");
        JsonObject guest = new JsonObject();
        guest.addProperty("id", 0);
        guest.addProperty("name", "Guest");
        guest.addProperty("type", 4);
        JsonObject data = signIn(guest);
        data.addProperty("guestId", nextGuestId++);
        return data(data);
    }

    /** The signed-in user's id from the request's access token, or null. */
    private Integer signedInUser(HttpExchange exchange) {
        return tokens.get(exchange.getRequestHeaders().getFirst("x-access-token"));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static boolean hasParticipant(JsonObject conversation, int userId) {
        for (JsonElement id : conversation.getAsJsonArray("participants")) {
            if (id.getAsInt() == userId) return true;
        }
        return false;
    }

    /** The user whose chats are listed: a caretaker's picked tutor (by tutorId), else the signed-in user. */
    private int chatOwner(int userId, String tutorId) {
        if (tutorId != null) {
            for (JsonElement element : users) {
                JsonObject user = element.getAsJsonObject();
                if (user.has("tutorId") && tutorId.equals(user.get("tutorId").getAsString())) {
                    return user.get("id").getAsInt();
                }
            }
        }
        return userId;
    }

    /**
     * The conversation as the app reads it: without the participants, with isOnline as 0; a
     * one-to-one chat (type 1) is named, and pictured, after the other participant as the viewer sees it.
     */
    private JsonObject conversationJson(JsonObject conversation, int viewer) {
        JsonObject json = conversation.deepCopy();
        if (json.get("conversationType").getAsInt() == 1) {
            for (JsonElement id : conversation.getAsJsonArray("participants")) {
                JsonObject other = id.getAsInt() == viewer ? null : findUserById(id.getAsInt());
                if (other == null) continue;
                json.add("conversationName", other.get("name"));
                json.add("conversationImage", other.has("imageUrl") ? other.get("imageUrl") : JsonNull.INSTANCE);
            }
        }
        json.remove("participants");
        if (!json.has("isOnline")) json.addProperty("isOnline", 0);
        return json;
    }

    private static final String[][] CHAT_CATEGORIES = {
            {"CHATS", "1", "Messages"}, {"GROUPS", "2", "Groups"}, {"STUDENT_GROUPS", "3", "Student groups"}};

    /**
     * GET /v2/chat/conversations?category&search&offset&limit[&tutorId]: a page of the user's
     * conversations of that category (CHATS one-to-one, GROUPS, STUDENT_GROUPS), newest message first;
     * GET /v2/chat/conversations/{id}: one conversation of the user.
     */
    private Reply conversations(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        String path = exchange.getRequestURI().getPath();
        String prefix = "/v2/chat/conversations/";
        if (path.startsWith(prefix) && path.length() > prefix.length()) {
            String id = path.substring(prefix.length());
            for (JsonElement element : conversations) {
                JsonObject conversation = element.getAsJsonObject();
                if (id.equals(text(conversation, "conversationId")) && hasParticipant(conversation, userId)) {
                    Reply reply = new Reply(200, new JsonObject());
                    reply.body.add("data", conversationJson(conversation, userId));
                    return reply;
                }
            }
            return error(404, "No such conversation");
        }
        Map<String, String> query = query(exchange);
        String category = query.getOrDefault("category", "CHATS");
        String[] kind = null;
        for (String[] c : CHAT_CATEGORIES) if (c[0].equals(category)) kind = c;
        if (kind == null) return error(400, "Unknown category " + category);
        String search = query.getOrDefault("search", "").toLowerCase();
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        int owner = chatOwner(userId, query.get("tutorId"));

        java.util.List<JsonObject> matching = new java.util.ArrayList<>();
        for (JsonElement element : conversations) {
            JsonObject conversation = element.getAsJsonObject();
            if (conversation.get("conversationType").getAsString().equals(kind[1]) && hasParticipant(conversation, owner)
                    && String.valueOf(text(conversationJson(conversation, owner), "conversationName")).toLowerCase().contains(search)) {
                matching.add(conversation);
            }
        }
        matching.sort((a, b) -> Long.compare(lastMessageTime(b), lastMessageTime(a)));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) page.add(conversationJson(matching.get(i), owner));

        JsonObject data = new JsonObject();
        data.addProperty("title", kind[2]);
        data.add("conversationList", page);
        JsonObject owned = findUserById(owner);
        boolean tutor = owned != null && owned.get("type").getAsInt() == 1;
        data.add("notice", JsonNull.INSTANCE);
        JsonArray options = new JsonArray();
        if (tutor) {
            options.add(option("New chat", "SCREEN_SELECT_RECIPIENT"));
            options.add(option("New group", "SCREEN_CREATE_GROUP"));
        }
        data.add("bottomSheetOptions", options);
        JsonObject studentGroups = new JsonObject();
        studentGroups.addProperty("title", "Student groups");
        JsonObject deeplink = new JsonObject();
        deeplink.addProperty("screen", "SCREEN_STUDENT_GROUPS");
        studentGroups.add("deeplink", deeplink);
        data.add("studentGroups", tutor ? studentGroups : JsonNull.INSTANCE);
        return data(data);
    }

    private static long lastMessageTime(JsonObject conversation) {
        JsonElement last = conversation.get("lastMessageDetails");
        return last != null && last.isJsonObject() && last.getAsJsonObject().has("lastMessageCreatedAt")
                ? last.getAsJsonObject().get("lastMessageCreatedAt").getAsLong() : 0L;
    }

    private static JsonObject option(String text, String screen) {
        JsonObject option = new JsonObject();
        option.addProperty("text", text);
        option.add("icon", JsonNull.INSTANCE);
        JsonObject deeplink = new JsonObject();
        deeplink.addProperty("screen", screen);
        option.add("deeplink", deeplink);
        return option;
    }

    /** GET /v2/chat/tutors: the org's tutors, for a caretaker to pick whose chats to see. */
    private Reply chatTutors(HttpExchange exchange, JsonObject body) {
        if (signedInUser(exchange) == null) return unauthorized(true);
        JsonArray tutors = new JsonArray();
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (!user.has("tutorId")) continue;
            JsonObject tutor = new JsonObject();
            tutor.add("id", user.get("id"));
            tutor.add("tutorId", user.get("tutorId"));
            tutor.add("name", user.get("name"));
            tutor.add("imageUrl", user.has("imageUrl") ? user.get("imageUrl") : JsonNull.INSTANCE);
            tutors.add(tutor);
        }
        JsonObject data = new JsonObject();
        data.add("tutors", tutors);
        return data(data);
    }

    /**
     * POST /v2/chat/receipts {conversationId, messageId, type, userId}: records the receipt; a "read"
     * receipt for the last message clears the conversation's unread count.
     */
    private Reply messageReceipt(HttpExchange exchange, JsonObject body) {
        if (signedInUser(exchange) == null) return unauthorized(true);
        String conversationId = text(body, "conversationId");
        String messageId = text(body, "messageId");
        if (conversationId == null || messageId == null) return error(400, "conversationId and messageId are required");
        receipts.add(body.deepCopy());
        if ("read".equals(text(body, "type"))) {
            for (JsonElement element : conversations) {
                JsonObject conversation = element.getAsJsonObject();
                if (conversationId.equals(text(conversation, "conversationId"))) {
                    conversation.addProperty("unreadMessageCount", 0);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Receipt recorded");
        return new Reply(200, reply);
    }

    /** The receipts received so far, oldest first. */
    public synchronized JsonArray receipts() {
        return receipts.deepCopy();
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

    // ---- home tabs, a parent's children, batches and their students

    /** The signed-in user's record, or null. */
    private JsonObject signedInAccount(HttpExchange exchange) {
        Integer userId = signedInUser(exchange);
        return userId == null ? null : findUserById(userId);
    }

    private static int intOr(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean hasId(JsonObject object, String key, int id) {
        if (!object.has(key)) return false;
        for (JsonElement element : object.getAsJsonArray(key)) {
            if (element.getAsInt() == id) return true;
        }
        return false;
    }

    /** The home tabs; a parent may pass only one of their children as studentId. */
    private Reply bottomTabs(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        String studentId = query(exchange).get("studentId");
        if (studentId != null) {
            JsonObject child = findUserByStudentId(intOr(studentId, -1));
            if (child == null || !hasId(user, "childUserIds", child.get("id").getAsInt())) {
                return error(403, "This student is not your child");
            }
        }
        JsonObject data = new JsonObject();
        data.add("tabs", tabs.deepCopy());
        data.add("subscription", JsonNull.INSTANCE);
        data.add("callHelp", organization.has("callHelp") ? organization.get("callHelp") : JsonNull.INSTANCE);
        data.addProperty("isReviewer", user.has("isReviewer") ? user.get("isReviewer").getAsInt() : 0);
        return data(data);
    }

    private Reply children(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        JsonObject data = new JsonObject();
        data.add("children", related(user, "childUserIds"));
        return data(data);
    }

    private JsonObject findUserByStudentId(int studentId) {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user.has("studentId") && user.get("studentId").getAsInt() == studentId) return user;
        }
        return null;
    }

    private JsonObject findBatch(String code) {
        for (JsonElement element : batches) {
            JsonObject batch = element.getAsJsonObject();
            if (batch.get("batchCode").getAsString().equalsIgnoreCase(code)) return batch;
        }
        return null;
    }

    /** The signed-in user of the request's access token, or null. */
    private Integer userOf(HttpExchange exchange) {
        return tokens.get(exchange.getRequestHeaders().getFirst("x-access-token"));
    }


    private JsonObject findCategory(int id) {
        for (JsonElement element : categories) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject batchStudent(JsonObject batch, int userId) {
        for (JsonElement element : batch.getAsJsonArray("students")) {
            if (element.getAsJsonObject().get("userId").getAsInt() == userId) return element.getAsJsonObject();
        }
        return null;
    }

    /** The owner, a student of the batch, or a parent of one may see it. */
    private boolean canSee(JsonObject user, JsonObject batch) {
        int userId = user.get("id").getAsInt();
        if (batch.get("ownerUserId").getAsInt() == userId || batchStudent(batch, userId) != null) return true;
        if (user.has("childUserIds")) {
            for (JsonElement child : user.getAsJsonArray("childUserIds")) {
                if (batchStudent(batch, child.getAsInt()) != null) return true;
            }
        }
        return false;
    }

    /**
     * /v2/batches/{code}: GET the batch. /v2/batches/{code}/students: GET a page (studentsType
     * "current": the students whose isStudentActive equals isActive; any other type: the join
     * requests), POST {"studentIds": [...]} adds students. /v2/batches/{code}/students/{studentId}:
     * DELETE removes one; .../status: PUT {"isActive"}. /v2/batches/{code}/requests: POST
     * {"studentId", "accept", "acceptAll"} answers join requests. Only the owner changes students.
     */
    private Reply batches(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/batches/".length()).split("/");
        JsonObject batch = findBatch(parts[0]);
        if (batch == null || !canSee(user, batch)) return error(404, "No batch with the code " + parts[0]);
        String method = exchange.getRequestMethod();
        if (parts.length == 1 && method.equals("GET")) {
            JsonObject details = new JsonObject();
            for (String key : new String[]{"id", "batchCode", "name", "ownerUserId"}) details.add(key, batch.get(key));
            details.addProperty("studentsCount", batch.getAsJsonArray("students").size());
            addBatchDetails(batch, details);
            JsonObject data = new JsonObject();
            data.add("batch", details);
            return data(data);
        }
        if (parts.length == 2 && parts[1].equals("students") && method.equals("GET")) {
            return studentsPage(batch, query(exchange));
        }
        if (batch.get("ownerUserId").getAsInt() != user.get("id").getAsInt()) {
            return error(403, "Only the batch's owner can change its students");
        }
        if (parts.length == 2 && parts[1].equals("students") && method.equals("POST")) {
            int added = 0;
            for (JsonElement id : body.getAsJsonArray("studentIds")) {
                JsonObject student = findUserByStudentId(id.getAsInt());
                if (student == null) return error(404, "No student with the id " + id);
                int userId = student.get("id").getAsInt();
                if (batchStudent(batch, userId) != null) continue;
                JsonObject entry = new JsonObject();
                entry.addProperty("userId", userId);
                entry.addProperty("isStudentActive", 1);
                batch.getAsJsonArray("students").add(entry);
                added++;
            }
            return message(added + " students added");
        }
        if (parts.length >= 3 && parts[1].equals("students")) {
            JsonObject student = findUserByStudentId(intOr(parts[2], -1));
            JsonObject entry = student == null ? null : batchStudent(batch, student.get("id").getAsInt());
            if (entry == null) return error(404, "The student is not in this batch");
            if (parts.length == 3 && method.equals("DELETE")) {
                batch.getAsJsonArray("students").remove(entry);
                return message("Student removed from the batch");
            }
            if (parts.length == 4 && parts[3].equals("status") && method.equals("PUT")) {
                int isActive = body.get("isActive").getAsInt();
                entry.addProperty("isStudentActive", isActive == 1 ? 1 : 0);
                return message(isActive == 1 ? "Student is now active" : "Student is now inactive");
            }
        }
        if (parts.length == 2 && parts[1].equals("requests") && method.equals("POST")) {
            JsonArray requests = batch.getAsJsonArray("requests");
            boolean accept = body.get("accept").getAsBoolean();
            JsonArray answered = new JsonArray();
            if (body.has("acceptAll") && body.get("acceptAll").getAsBoolean()) {
                answered.addAll(requests);
            } else {
                JsonObject student = findUserByStudentId(body.get("studentId").getAsInt());
                if (student == null || !requests.contains(student.get("id"))) return error(404, "No such join request");
                answered.add(student.get("id"));
            }
            for (JsonElement userId : answered) {
                requests.remove(userId);
                if (accept && batchStudent(batch, userId.getAsInt()) == null) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("userId", userId.getAsInt());
                    entry.addProperty("isStudentActive", 1);
                    batch.getAsJsonArray("students").add(entry);
                }
            }
            return message(answered.size() + (accept ? " requests accepted" : " requests declined"));
        }
        return error(404, "Not found: " + method + " " + exchange.getRequestURI().getPath());
    }

    private static Reply message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return new Reply(200, body);
    }

    private Reply studentsPage(JsonObject batch, Map<String, String> query) {
        boolean current = "current".equals(query.getOrDefault("studentsType", "current"));
        int isActive = intOr(query.get("isActive"), 1);
        int offset = intOr(query.get("offset"), 0);
        int limit = intOr(query.get("limit"), 20);
        JsonArray matching = new JsonArray();
        int active = 0;
        int inactive = 0;
        for (JsonElement element : batch.getAsJsonArray("students")) {
            JsonObject entry = element.getAsJsonObject();
            int state = entry.get("isStudentActive").getAsInt();
            if (state == 1) active++; else inactive++;
            if (current && state == isActive) {
                JsonObject student = userJson(findUserById(entry.get("userId").getAsInt()));
                student.addProperty("isStudentActive", state);
                matching.add(student);
            }
        }
        if (!current) {
            for (JsonElement userId : batch.getAsJsonArray("requests")) {
                JsonObject student = userJson(findUserById(userId.getAsInt()));
                student.addProperty("isStudentActive", 0);
                matching.add(student);
            }
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < matching.size() && i < offset + limit; i++) page.add(matching.get(i));
        JsonObject data = new JsonObject();
        data.add("students", page);
        data.addProperty("activeStudentsCount", active);
        data.addProperty("inactiveStudentsCount", inactive);
        return data(data);
    }

    /** A course's buyers: the stand-in holds no courses, so every course is unknown. */
    private Reply courseStudents(HttpExchange exchange, JsonObject body) {
        if (signedInUser(exchange) == null) return unauthorized(true);
        return error(404, "No such course");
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

    /**
     * GET /v2/users/feed?screen&query[&categoryId]: the cards of a home feed. SCREEN_HOME and
     * SCREEN_GROW: a card per conversation of the user with its last message (newest first), then
     * a card per batch the user sees; SCREEN_STORE: the stand-in sells no courses, so no cards.
     */
    private Reply homeFeed(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        String screen = query(exchange).getOrDefault("screen", "SCREEN_HOME");
        JsonArray cards = new JsonArray();
        if (screen.equals("SCREEN_HOME") || screen.equals("SCREEN_GROW")) {
            java.util.List<JsonObject> chats = new java.util.ArrayList<>();
            for (JsonElement element : conversations) {
                JsonObject conversation = element.getAsJsonObject();
                if (hasParticipant(conversation, user.get("id").getAsInt())) chats.add(conversation);
            }
            chats.sort((a, b) -> Long.compare(lastMessageTime(b), lastMessageTime(a)));
            for (JsonObject conversation : chats) {
                JsonObject last = conversation.has("lastMessageDetails") && conversation.get("lastMessageDetails").isJsonObject()
                        ? conversation.getAsJsonObject("lastMessageDetails") : new JsonObject();
                cards.add(card(text(conversation, "conversationName"), text(last, "lastMessage")));
            }
            for (JsonElement element : batches) {
                JsonObject batch = element.getAsJsonObject();
                if (!canSee(user, batch)) continue;
                int count = batch.getAsJsonArray("students").size();
                cards.add(card(text(batch, "name"), count + (count == 1 ? " student" : " students")));
            }
        }
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        return data(data);
    }

    private static JsonObject card(String title, String subtitle) {
        JsonObject card = new JsonObject();
        card.addProperty("title", title);
        card.addProperty("subtitle", subtitle);
        return card;
    }

    /**
     * GET /v2/users/batches[?studentId]: the batches the user sees (owns, is a student of, or has a
     * child in); a parent may pass one of their children's studentId for that child's batches.
     */
    private Reply userBatches(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        String studentId = query(exchange).get("studentId");
        JsonObject child = null;
        if (studentId != null) {
            child = findUserByStudentId(intOr(studentId, -1));
            if (child == null || !hasId(user, "childUserIds", child.get("id").getAsInt())) {
                return error(403, "This student is not your child");
            }
        }
        JsonArray list = new JsonArray();
        for (JsonElement element : batches) {
            JsonObject batch = element.getAsJsonObject();
            boolean shown = child != null ? batchStudent(batch, child.get("id").getAsInt()) != null : canSee(user, batch);
            if (!shown) continue;
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "batchCode", "name"}) item.add(key, batch.get(key));
            item.addProperty("studentsCount", batch.getAsJsonArray("students").size());
            addCurrentStudents(item, batch);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("batches", list);
        return data(data);
    }

    /** GET /v2/users/reports: the figures of the batches the user sees: batches, active and inactive students, join requests. */
    private Reply reports(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        int batchCount = 0;
        int active = 0;
        int inactive = 0;
        int requests = 0;
        for (JsonElement element : batches) {
            JsonObject batch = element.getAsJsonObject();
            if (!canSee(user, batch)) continue;
            batchCount++;
            for (JsonElement student : batch.getAsJsonArray("students")) {
                if (student.getAsJsonObject().get("isStudentActive").getAsInt() == 1) active++; else inactive++;
            }
            requests += batch.getAsJsonArray("requests").size();
        }
        JsonArray reports = new JsonArray();
        reports.add(report("Batches", batchCount));
        reports.add(report("Active students", active));
        reports.add(report("Inactive students", inactive));
        reports.add(report("Join requests", requests));
        JsonObject data = new JsonObject();
        data.add("reports", reports);
        return data(data);
    }

    private static JsonObject report(String title, int value) {
        JsonObject report = new JsonObject();
        report.addProperty("title", title);
        report.addProperty("value", value);
        return report;
    }

    /** Runs the backend alone: java co.valmera.stub.Backend [port] [data file]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/backend/data.json");
        start(port, dataFile);
        System.out.println("Stand-in backend on http://127.0.0.1:" + port + "/");
    }

    // ---- the tutor home: toolbar items, roadblocks, terms and conditions

    /** The home toolbar's icons (data.json's "toolbarItems"). */
    private JsonArray toolbarItems;
    /** Full-screen announcements, one per roadblockCategoryId (data.json's "roadblocks"). */
    private JsonArray roadblocks;
    /** The users who accepted the organisation's terms (its "termsUrl"). */
    private final java.util.Set<Integer> termsAccepted = new java.util.HashSet<>();

    private Reply toolbar(HttpExchange exchange, JsonObject body) {
        if (signedInUser(exchange) == null) return unauthorized(true);
        JsonObject data = new JsonObject();
        data.add("toolbarItems", toolbarItems.deepCopy());
        return data(data);
    }

    /** {"data": [roadblock, ...]}. */
    private Reply roadblocks(HttpExchange exchange, JsonObject body) {
        if (signedInUser(exchange) == null) return unauthorized(true);
        JsonObject reply = new JsonObject();
        reply.add("data", roadblocks.deepCopy());
        return new Reply(200, reply);
    }

    /** GET: {"url", "accepted": 0|1} (no url when the org has no terms); POST: the user accepts them. */
    private Reply terms(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        if (exchange.getRequestMethod().equals("POST")) {
            termsAccepted.add(userId);
            return message("Terms accepted");
        }
        JsonObject data = new JsonObject();
        data.add("url", organization.has("termsUrl") ? organization.get("termsUrl") : JsonNull.INSTANCE);
        data.addProperty("accepted", termsAccepted.contains(userId) ? 1 : 0);
        return data(data);
    }

    /** The app feedback received: userId, rating (1-5) and comment. */
    private final JsonArray feedback = new JsonArray();

    /** POST {"rating", "comment"}: keeps the signed-in user's feedback. */
    private Reply feedback(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        if (!exchange.getRequestMethod().equals("POST")) return error(405, "POST only");
        int rating = body.has("rating") ? body.get("rating").getAsInt() : 0;
        if (rating < 1 || rating > 5) return error(400, "The rating must be from 1 to 5");
        JsonObject entry = new JsonObject();
        entry.addProperty("userId", userId);
        entry.addProperty("rating", rating);
        entry.addProperty("comment", body.has("comment") ? body.get("comment").getAsString() : "");
        feedback.add(entry);
        return message("Thank you for your feedback");
    }

    // ---- registered users, profiles and uploaded files

    /**
     * Uploaded files by id: their bytes, name and the tutor who uploaded them
     * (POST /v2/files?fileName=...&tutorId=..., GET /v2/files/{id}).
     */
    private final Map<String, byte[]> fileBytes = new HashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();
    private final Map<String, String> fileTutors = new HashMap<>();

    /**
     * The organisation's registered users, for its tutors: GET lists them, DELETE /v2/orgs/users/{id}
     * removes one (from the users and from the batches' students); no one removes themselves.
     */
    private Reply orgUsers(HttpExchange exchange, JsonObject body) {
        Integer userId = userOf(exchange);
        if (userId == null) return unauthorized(true);
        if (findUserById(userId).get("type").getAsInt() != 1) return error(403, "Only the institute's tutors manage users");
        String path = exchange.getRequestURI().getPath();
        if ("DELETE".equals(exchange.getRequestMethod())) {
            int id;
            try {
                id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            } catch (NumberFormatException e) {
                return error(400, "No user id");
            }
            if (id == userId) return error(400, "You cannot remove yourself");
            if (!removeUser(id)) return error(404, "No such user");
            JsonObject reply = new JsonObject();
            reply.addProperty("message", "User removed");
            return new Reply(200, reply);
        }
        JsonArray list = new JsonArray();
        for (JsonElement element : users) list.add(profileMeta(element.getAsJsonObject()));
        JsonObject data = new JsonObject();
        data.add("users", list);
        return data(data);
    }

    private boolean removeUser(int id) {
        JsonObject user = findUserById(id);
        if (user == null) return false;
        users.remove(user);
        for (JsonElement element : users) {
            for (String key : new String[]{"parentUserIds", "childUserIds"}) {
                if (element.getAsJsonObject().has(key)) removeId(element.getAsJsonObject().getAsJsonArray(key), id);
            }
        }
        for (JsonElement element : conversations) removeId(element.getAsJsonObject().getAsJsonArray("participants"), id);
        for (JsonElement element : batches) {
            JsonArray students = element.getAsJsonObject().getAsJsonArray("students");
            for (int i = students.size() - 1; i >= 0; i--) {
                if (students.get(i).getAsJsonObject().get("userId").getAsInt() == id) students.remove(i);
            }
        }
        return true;
    }

    private static void removeId(JsonArray ids, int id) {
        for (int i = ids.size() - 1; i >= 0; i--) {
            if (ids.get(i).getAsInt() == id) ids.remove(i);
        }
    }

    /** A user's profile header: id, name, number, email, picture, type, active state. */
    private static JsonObject profileMeta(JsonObject user) {
        JsonObject meta = new JsonObject();
        meta.add("id", user.get("id"));
        meta.add("userId", user.get("id"));
        for (String key : new String[]{"name", "mobile", "email", "type", "studentId"}) {
            if (user.has(key)) meta.add(key, user.get(key));
        }
        meta.addProperty("imageUrl", user.has("imageUrl") ? user.get("imageUrl").getAsString() : "");
        meta.addProperty("isActive", user.has("isActive") ? user.get("isActive").getAsInt() : 1);
        return meta;
    }

    /**
     * GET /v2/profiles/{userId}/tabs: the user's profile header and the tabs of their profile (by
     * type); POST /v2/profiles/{userId}/image {"imageUrl"} sets or ("") removes their picture.
     * A user edits their own profile, a tutor edits anyone's.
     */
    private Reply profiles(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/profiles/".length()).split("/");
        JsonObject user;
        try {
            user = findUserById(Integer.parseInt(parts[0]));
        } catch (NumberFormatException e) {
            user = null;
        }
        if (user == null || parts.length < 2) return error(404, "No such profile");
        boolean canEdit = viewer == user.get("id").getAsInt() || findUserById(viewer).get("type").getAsInt() == 1;
        if ("image".equals(parts[1]) && "POST".equals(exchange.getRequestMethod())) {
            if (!canEdit) return error(403, "You cannot edit this profile");
            String url = body.has("imageUrl") && !body.get("imageUrl").isJsonNull() ? body.get("imageUrl").getAsString() : "";
            user.addProperty("imageUrl", url);
            return data(profileMeta(user));
        }
        if (!"tabs".equals(parts[1])) return error(404, "No such profile page");
        JsonObject meta = profileMeta(user);
        meta.addProperty("hasProfileEditingPermission", canEdit ? 1 : 0);
        if (user.get("type").getAsInt() == 2) meta.add("parents", parentsOf(user));
        String[][] tabsOfType;
        switch (user.get("type").getAsInt()) {
            case 2:
                tabsOfType = new String[][]{{"INFO", "Info"}, {"BATCHES", "Batches"}, {"COURSES", "Courses"},
                        {"PERFORMANCE", "Performance"}, {"ASSIGNMENTS", "Assignments"}, {"PAYMENTS", "Payments"}};
                break;
            case 1:
                tabsOfType = new String[][]{{"INFO", "Info"}, {"BATCHES", "Batches"}, {"COURSES", "Courses"}};
                break;
            default:
                tabsOfType = new String[][]{{"INFO", "Info"}};
        }
        JsonArray tabList = new JsonArray();
        for (String[] tab : tabsOfType) {
            JsonObject json = new JsonObject();
            json.addProperty("tabName", tab[0]);
            json.addProperty("tabNameToShow", tab[1]);
            json.addProperty("webEngageEventName", "profile_" + tab[0].toLowerCase() + "_tab_click");
            tabList.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("metaData", meta);
        data.add("tabs", tabList);
        return data(data);
    }

    /** POST /v2/students/{studentId}/active {"isActive": 1 or 0}: a tutor (de)activates a student. */
    private Reply studentStatus(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (findUserById(viewer).get("type").getAsInt() != 1) return error(403, "Only tutors change a student's status");
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/students/".length()).split("/");
        if (parts.length < 2 || !"active".equals(parts[1])) return error(404, "Not found");
        int isActive = body.has("isActive") ? body.get("isActive").getAsInt() : -1;
        if (isActive != 0 && isActive != 1) return error(400, "isActive must be 1 or 0");
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user.has("studentId") && parts[0].equals(user.get("studentId").getAsString())) {
                user.addProperty("isActive", isActive);
                return data(profileMeta(user));
            }
        }
        return error(404, "No such student");
    }

    /** Uploads (POST, the file's bytes as the body) need a session; downloads (GET) are public. */
    private void files(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        String type = "application/json";
        synchronized (this) {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] bytes = exchange.getRequestBody().readAllBytes();
                if (userOf(exchange) == null) {
                    status = 401;
                    reply = "{\"message\":\"Please log in again\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    String id = UUID.randomUUID().toString();
                    String name = query(exchange, "fileName");
                    fileBytes.put(id, bytes);
                    fileNames.put(id, name == null ? id : name);
                    fileTutors.put(id, query(exchange, "tutorId"));
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    JsonObject attachment = new JsonObject();
                    attachment.addProperty("url", "http://" + (host == null ? "127.0.0.1" : host) + "/v2/files/" + id);
                    attachment.addProperty("public_id", id);
                    attachment.addProperty("fileName", fileNames.get(id));
                    String fileName = fileNames.get(id);
                    attachment.addProperty("format", fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
                    JsonObject body = new JsonObject();
                    body.add("data", attachment);
                    reply = body.toString().getBytes(StandardCharsets.UTF_8);
                }
            } else {
                String id = path.substring(path.lastIndexOf('/') + 1);
                reply = fileBytes.get(id);
                if (reply == null) {
                    status = 404;
                    reply = "{\"message\":\"No such file\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    type = "application/octet-stream";
                }
            }
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    // ---- the batches tab's cards and the timetable's events

    /** Timetable events: id, name, eventDateTime ("yyyy-MM-dd HH:mm:ss"), notifyStudents, batchIds, ownerUserId. */
    private final JsonArray events = new JsonArray();
    private int nextEventId = 1;
    private static final java.time.format.DateTimeFormatter EVENT_TIME =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A batch card's students: the batch's active students (id, studentId, name, imageUrl) and their count. */
    private void addCurrentStudents(JsonObject item, JsonObject batch) {
        JsonArray students = new JsonArray();
        for (JsonElement element : batch.getAsJsonArray("students")) {
            JsonObject entry = element.getAsJsonObject();
            JsonObject user = findUserById(entry.get("userId").getAsInt());
            if (user == null || entry.get("isStudentActive").getAsInt() != 1) continue;
            JsonObject student = new JsonObject();
            for (String key : new String[]{"id", "studentId", "name", "imageUrl"}) {
                student.add(key, user.has(key) ? user.get(key) : JsonNull.INSTANCE);
            }
            students.add(student);
        }
        item.add("students", students);
        item.addProperty("currentStudentsCount", students.size());
    }

    private JsonObject findBatchById(int id) {
        for (JsonElement element : batches) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        }
        return null;
    }

    /**
     * GET /v2/events: the events of the batches the user sees, soonest first, with the names of
     * those batches. POST /v2/events {"name", "eventDateTime", "batchIds", "notifyStudents"}: the
     * owner of every batch named creates an event for them. PUT /v2/events/{id} {"name",
     * "eventDateTime", "notifyStudents"}: the event's creator changes it.
     */
    private Reply events(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        int userId = user.get("id").getAsInt();
        String method = exchange.getRequestMethod();
        String rest = exchange.getRequestURI().getPath().substring("/v2/events".length());
        if (rest.isEmpty() || rest.equals("/")) {
            if (method.equals("GET")) return eventList(user);
            if (!method.equals("POST")) return error(405, "GET or POST only");
            JsonArray batchIds = body.has("batchIds") && body.get("batchIds").isJsonArray()
                    ? body.getAsJsonArray("batchIds") : new JsonArray();
            if (batchIds.size() == 0) return error(400, "Select a batch");
            for (JsonElement batchId : batchIds) {
                JsonObject batch = findBatchById(batchId.getAsInt());
                if (batch == null) return error(404, "No batch with the id " + batchId);
                if (batch.get("ownerUserId").getAsInt() != userId) {
                    return error(403, "Only the batch's owner can add events to it");
                }
            }
            String problem = eventProblem(body);
            if (problem != null) return error(400, problem);
            JsonObject event = new JsonObject();
            event.addProperty("id", nextEventId++);
            setEventFields(event, body);
            event.add("batchIds", batchIds.deepCopy());
            event.addProperty("ownerUserId", userId);
            events.add(event);
            return message("Event created");
        }
        JsonObject event = null;
        for (JsonElement element : events) {
            if (element.getAsJsonObject().get("id").getAsInt() == intOr(rest.substring(1), -1)) event = element.getAsJsonObject();
        }
        if (event == null || event.get("ownerUserId").getAsInt() != userId) return error(404, "No event " + rest.substring(1));
        if (!method.equals("PUT")) return error(405, "PUT only");
        String problem = eventProblem(body);
        if (problem != null) return error(400, problem);
        setEventFields(event, body);
        return message("Event updated");
    }

    /** Why an event's name or time cannot be saved, or null when they can. */
    private static String eventProblem(JsonObject body) {
        String name = text(body, "name");
        if (name == null || name.trim().isEmpty()) return "The name cannot be empty";
        try {
            java.time.LocalDateTime.parse(text(body, "eventDateTime"), EVENT_TIME);
        } catch (RuntimeException e) {
            return "The time must be given as yyyy-MM-dd HH:mm:ss";
        }
        return null;
    }

    private static void setEventFields(JsonObject event, JsonObject body) {
        event.addProperty("name", text(body, "name").trim());
        event.addProperty("eventDateTime", text(body, "eventDateTime"));
        event.addProperty("notifyStudents", body.has("notifyStudents") && body.get("notifyStudents").getAsBoolean());
    }

    private Reply eventList(JsonObject user) {
        java.util.List<JsonObject> shown = new java.util.ArrayList<>();
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject();
            JsonArray batchNames = new JsonArray();
            for (JsonElement batchId : event.getAsJsonArray("batchIds")) {
                JsonObject batch = findBatchById(batchId.getAsInt());
                if (batch != null && canSee(user, batch)) batchNames.add(batch.get("name"));
            }
            if (batchNames.size() == 0) continue;
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "name", "eventDateTime", "notifyStudents"}) item.add(key, event.get(key));
            item.add("batchNames", batchNames);
            shown.add(item);
        }
        shown.sort(java.util.Comparator.comparing(item -> item.get("eventDateTime").getAsString()));
        JsonArray list = new JsonArray();
        shown.forEach(list::add);
        JsonObject data = new JsonObject();
        data.add("events", list);
        return data(data);
    }

    // ---- sign-in: OTP resends, signing up with the OTP, guest ids

    private int nextGuestId = 1;
    /** How many times an OTP was sent again to each mobile number or email. */
    private final Map<String, Integer> resends = new HashMap<>();

    /** The number of OTP resends that a mobile number or email asked for. */
    public synchronized int resendsTo(String contact) {
        return resends.getOrDefault(contact, 0);
    }

    /** POST /v2/otp/resend: a new OTP for the contact; the OTPs sent to it before stop working. */
    private Reply resendOtp(HttpExchange exchange, JsonObject body) {
        String contact = contactOf(body);
        if (contact != null) {
            sessions.values().removeIf(session -> session[0].equals(contact));
            resends.merge(contact, 1, Integer::sum);
        }
        return generateOtp(exchange, body);
    }

    /**
     * POST /v2/users/otp/guest/login {otp, sessionId, mobile|email or contact {mobile, email}, name,
     * type}: checks the OTP sent to the contact; signs in its user, or registers one with the name and
     * type (1 tutor, 2 student, 3 parent where the org has parent logins); 404 without a name and type.
     */
    private Reply otpSignUp(HttpExchange exchange, JsonObject body) {
        JsonObject contact = body.has("contact") && body.get("contact").isJsonObject()
                ? body.getAsJsonObject("contact") : body;
        String[] session = body.has("sessionId") ? sessions.get(body.get("sessionId").getAsLong()) : null;
        if (session == null || !session[1].equals(text(body, "otp"))
                || !(session[0].equals(text(contact, "mobile")) || session[0].equals(text(contact, "email")))) {
            Reply reply = error(400, "The OTP is incorrect. Please try again.");
            reply.body.addProperty("isOtpError", true);
            return reply;
        }
        JsonObject user = findUser(session[0]);
        if (user == null) {
            String name = text(body, "name");
            int type = body.has("type") && !body.get("type").isJsonNull() ? body.get("type").getAsInt() : 0;
            if (name == null && type == 0) return error(404, "No account is registered with " + session[0]);
            if (name == null || name.trim().isEmpty()) return error(400, "Enter your name");
            boolean parents = "1".equals(text(settings, "isParentLoginAvailable"));
            if (type != 1 && type != 2 && !(type == 3 && parents)) return error(400, "Choose a tutor, student or parent account");
            int id = 0;
            for (JsonElement element : users) id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
            user = new JsonObject();
            user.addProperty("id", id + 1);
            user.addProperty("name", name.trim());
            user.addProperty("mobile", session[0].equals(text(contact, "mobile")) ? session[0] : null);
            user.addProperty("email", session[0].equals(text(contact, "email")) ? session[0] : null);
            user.addProperty("type", type);
            user.addProperty(new String[]{"tutorId", "studentId", "parentId"}[type - 1], (id + 1) * 10 + 1);
            users.add(user);
        }
        sessions.values().remove(session);
        return data(signIn(user));
    }

    // ---- settings and categories: what a user saved (for the settings and category screens' tests)

    /** The account settings that the user of this mobile saved (null before any were made). */
    public synchronized JsonObject userSettingsOf(String mobile) {
        JsonObject saved = userSettings.get(findUser(mobile).get("id").getAsInt());
        return saved == null ? null : saved.deepCopy();
    }

    /** The chat category ids that the user of this mobile chose (empty before a choice). */
    public synchronized JsonArray categoriesOf(String mobile) {
        JsonArray chosen = userCategories.get(findUser(mobile).get("id").getAsInt());
        return chosen == null ? new JsonArray() : chosen.deepCopy();
    }


    // ---- editing a profile and adding or editing a student's parent (profile editing helper)

    /** A copy of the user with this mobile or email, or null (for tests). */
    public synchronized JsonObject user(String contact) {
        JsonObject user = findUser(contact);
        return user == null ? null : user.deepCopy();
    }

    /** A student's parents: parentId, name, contact, and whether they have signed up. */
    private JsonArray parentsOf(JsonObject student) {
        JsonArray list = new JsonArray();
        if (!student.has("parentUserIds")) return list;
        for (JsonElement id : student.getAsJsonArray("parentUserIds")) {
            JsonObject parent = findUserById(id.getAsInt());
            if (parent == null) continue;
            JsonObject json = new JsonObject();
            for (String key : new String[]{"parentId", "name", "mobile", "email"}) {
                if (parent.has(key)) json.add(key, parent.get(key));
            }
            json.addProperty("signedUp", isSignedUp(parent) ? 1 : 0);
            list.add(json);
        }
        return list;
    }

    /** Users a tutor added (as parents) have not signed up until they sign in. */
    private static boolean isSignedUp(JsonObject user) {
        return !user.has("signedUp") || user.get("signedUp").getAsInt() == 1;
    }

    /** A blank field as null; else trimmed. */
    private static String field(JsonObject body, String key) {
        String value = text(body, key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** The user other than `self` whose mobile or email is the given one, or null. */
    private JsonObject otherWithContact(String mobile, String email, JsonObject self) {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user == self) continue;
            if ((mobile != null && mobile.equals(text(user, "mobile"))) || (email != null && email.equalsIgnoreCase(text(user, "email")))) return user;
        }
        return null;
    }

    /**
     * POST /v2/parents {studentId, name, mobile, email}: a tutor (or the student) adds a parent to a student (a new
     * parent user, not yet signed up, or the parent who already has that contact);
     * POST /v2/parents/{parentId} {name, mobile, email}: a tutor, the parent or their child updates the parent;
     * a signed-up parent's mobile and email stay as they are.
     */
    private Reply parents(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (!"POST".equals(exchange.getRequestMethod())) return error(405, "Use POST");
        String name = field(body, "name");
        String mobile = field(body, "mobile");
        String email = field(body, "email");
        if (name == null || name.length() < 3) return error(400, "Name should be at least 3 characters");
        if (mobile == null && email == null) return error(400, "Enter a mobile number or an email ID");
        boolean tutor = findUserById(viewer).get("type").getAsInt() == 1;
        String path = exchange.getRequestURI().getPath();
        String rest = path.length() > "/v2/parents".length() ? path.substring("/v2/parents/".length()) : "";
        if (rest.isEmpty()) {
            String studentId = body.has("studentId") ? body.get("studentId").getAsString() : "";
            JsonObject student = null;
            for (JsonElement element : users) {
                JsonObject user = element.getAsJsonObject();
                if (user.has("studentId") && studentId.equals(user.get("studentId").getAsString())) student = user;
            }
            if (student == null) return error(404, "No such student");
            if (!tutor && viewer != student.get("id").getAsInt()) return error(403, "Only tutors or the student add parents");
            JsonObject parent = otherWithContact(mobile, email, null);
            if (parent != null && parent.get("type").getAsInt() != 3) return error(400, "This contact belongs to another user");
            if (parent == null) {
                int id = 0;
                for (JsonElement element : users) id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
                parent = new JsonObject();
                parent.addProperty("id", id + 1);
                parent.addProperty("name", name);
                parent.addProperty("mobile", mobile);
                parent.addProperty("email", email);
                parent.addProperty("type", 3);
                parent.addProperty("parentId", (id + 1) * 10 + 1);
                parent.addProperty("signedUp", 0);
                parent.add("childUserIds", new JsonArray());
                users.add(parent);
            }
            if (!student.has("parentUserIds")) student.add("parentUserIds", new JsonArray());
            if (!student.getAsJsonArray("parentUserIds").contains(parent.get("id"))) student.getAsJsonArray("parentUserIds").add(parent.get("id"));
            if (!parent.has("childUserIds")) parent.add("childUserIds", new JsonArray());
            if (!parent.getAsJsonArray("childUserIds").contains(student.get("id"))) parent.getAsJsonArray("childUserIds").add(student.get("id"));
            return data(profileMeta(parent));
        }
        JsonObject parent = null;
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user.has("parentId") && rest.equals(user.get("parentId").getAsString())) parent = user;
        }
        if (parent == null) return error(404, "No such parent");
        boolean child = parent.has("childUserIds") && parent.getAsJsonArray("childUserIds").contains(new com.google.gson.JsonPrimitive(viewer));
        if (!tutor && !child && viewer != parent.get("id").getAsInt()) return error(403, "You cannot edit this parent");
        if (!isSignedUp(parent) && otherWithContact(mobile, email, parent) != null) {
            return error(400, "This contact belongs to another user");
        }
        parent.addProperty("name", name);
        if (!isSignedUp(parent)) {
            parent.addProperty("mobile", mobile);
            parent.addProperty("email", email);
        }
        return data(profileMeta(parent));
    }

    /** GET /v2/tutors/bank-details: the signed-in tutor's bank details (blank where not given). */
    private Reply bankDetails(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        JsonObject user = findUserById(viewer);
        if (user.get("type").getAsInt() != 1) return error(403, "Only tutors have bank details");
        JsonObject details = new JsonObject();
        for (String key : new String[]{"beneficiaryName", "accountNumber", "ifscCode"}) {
            details.addProperty(key, user.has(key) ? user.get(key).getAsString() : "");
        }
        return data(details);
    }

    /**
     * POST /v2/users/profile {name, designation, profilePic, beneficiaryName, accountNumber,
     * ifscCode}: saves the signed-in user's profile. Only a tutor renames themselves; a null picture
     * keeps the current one; a tutor's bank field is set only while it is blank.
     */
    private Reply editProfile(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (!"POST".equals(exchange.getRequestMethod())) return error(405, "Use POST");
        JsonObject user = findUserById(viewer);
        boolean tutor = user.get("type").getAsInt() == 1;
        String name = field(body, "name");
        if (name == null || name.length() < 3) return error(400, "Name should be at least 3 characters");
        if (tutor) user.addProperty("name", name);
        else if (!name.equals(text(user, "name"))) return error(403, "Only tutors change their name");
        user.addProperty("designation", field(body, "designation"));
        String picture = field(body, "profilePic");
        if (picture != null) user.addProperty("imageUrl", picture);
        if (tutor) {
            for (String key : new String[]{"beneficiaryName", "accountNumber", "ifscCode"}) {
                String value = field(body, key);
                if (value != null && (!user.has(key) || text(user, key) == null)) user.addProperty(key, value);
            }
        }
        JsonObject meta = profileMeta(user);
        meta.add("designation", user.get("designation"));
        return data(meta);
    }

    // ---- notifications (the notification panel and a notification's detail)

    /** Every notification (data.json's "notifications"): userId receives it, createdBy sent it. */
    private JsonArray notifications;

    /**
     * GET /v2/notifications?type=RECEIVED|SENT|SCHEDULED: the signed-in user's notifications, newest
     * first, with the count of the ones they scheduled; PUT /v2/notifications/{id}/read marks a
     * received one read; DELETE /v2/notifications/{id} removes one the user sent.
     */
    private Reply notifications(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/notifications".length()).split("/");
        String method = exchange.getRequestMethod();
        if (parts.length <= 1) {
            String type = query(exchange).getOrDefault("type", "RECEIVED");
            JsonArray list = new JsonArray();
            int scheduled = 0;
            for (JsonElement element : notifications) {
                JsonObject n = element.getAsJsonObject();
                boolean mine = n.has("createdBy") && n.get("createdBy").getAsInt() == viewer;
                boolean isScheduled = n.has("scheduled") && n.get("scheduled").getAsInt() == 1;
                if (mine && isScheduled) scheduled++;
                boolean wanted = "RECEIVED".equals(type) ? n.get("userId").getAsInt() == viewer && !isScheduled
                        : mine && ("SCHEDULED".equals(type) == isScheduled);
                if (wanted) list.add(n.deepCopy());
            }
            java.util.List<JsonElement> sorted = new java.util.ArrayList<>();
            list.forEach(sorted::add);
            sorted.sort((x, y) -> text(y.getAsJsonObject(), "notificationDate")
                    .compareTo(text(x.getAsJsonObject(), "notificationDate")));
            JsonArray ordered = new JsonArray();
            sorted.forEach(ordered::add);
            JsonObject data = new JsonObject();
            data.add("notifications", ordered);
            data.addProperty("scheduledCount", scheduled);
            return data(data);
        }
        JsonObject found = null;
        for (JsonElement element : notifications) {
            if (parts[1].equals(text(element.getAsJsonObject(), "_id"))) found = element.getAsJsonObject();
        }
        if (found == null) return error(404, "No such notification");
        if (parts.length == 3 && "read".equals(parts[2]) && "PUT".equals(method)) {
            if (found.get("userId").getAsInt() != viewer) return error(403, "Not your notification");
            found.addProperty("isRead", 1);
            return data(new JsonObject());
        }
        if (parts.length == 2 && "DELETE".equals(method)) {
            if (!found.has("createdBy") || found.get("createdBy").getAsInt() != viewer) {
                return error(403, "Only its sender deletes a notification");
            }
            notifications.remove(found);
            return data(new JsonObject());
        }
        return error(405, "Unsupported");
    }

    // ---- batches and classes: a batch's details and tabs, its classes (timings), their subjects and faculties

    /** A batch's tabs (data.json's "batchTabs"), the subjects classes can have ("subjects") and every class ("classes"). */
    private JsonArray batchTabs;
    private JsonArray subjects;
    private JsonArray classes;
    private int nextClassId = 1000;
    /** A student's progress in a batch (data.json's "batchProgress": userId, batchCode, progress). */
    private JsonArray batchProgress;

    private void loadBatchesAndClasses(JsonObject data) {
        batchTabs = data.has("batchTabs") ? data.getAsJsonArray("batchTabs") : new JsonArray();
        subjects = data.has("subjects") ? data.getAsJsonArray("subjects") : new JsonArray();
        classes = data.has("classes") ? data.getAsJsonArray("classes") : new JsonArray();
        batchProgress = data.has("batchProgress") ? data.getAsJsonArray("batchProgress") : new JsonArray();
        for (JsonElement element : classes) nextClassId = Math.max(nextClassId, element.getAsJsonObject().get("classId").getAsInt() + 1);
    }

    /** The batch details the batch screens show besides the stored keys: its owner, creation date and co-owner permissions. */
    private void addBatchDetails(JsonObject batch, JsonObject details) {
        JsonObject owner = findUserById(batch.get("ownerUserId").getAsInt());
        details.add("ownerId", batch.get("ownerUserId"));
        details.addProperty("ownerName", owner == null ? null : text(owner, "name"));
        for (String key : new String[]{"createdDate", "subjectName", "courseName", "shareMessage", "batchCoownerSettings"}) {
            if (batch.has(key)) details.add(key, batch.get(key));
        }
    }

    /** GET /v2/batch-tabs/{code}: the tabs of a batch's screen, for those who may see the batch. */
    private Reply batchTabs(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        String code = exchange.getRequestURI().getPath().substring("/v2/batch-tabs/".length());
        JsonObject batch = findBatch(code);
        if (batch == null || !canSee(user, batch)) return error(404, "No batch with the code " + code);
        JsonObject data = new JsonObject();
        data.add("tabs", batchTabs.deepCopy());
        return data(data);
    }

    /** A class time as HH:mm:ss ("10:00" is "10:00:00"), or null when it is not a time. */
    private static String classTime(JsonElement time) {
        if (time == null || time.isJsonNull()) return null;
        String text = time.getAsString();
        if (text.matches("\\d{2}:\\d{2}")) text = text + ":00";
        return text.matches("\\d{2}:\\d{2}:\\d{2}") ? text : null;
    }

    private JsonObject findById(JsonArray list, String key, int id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get(key).getAsInt() == id) return element.getAsJsonObject();
        }
        return null;
    }

    private JsonObject findFaculty(int userId) {
        JsonObject user = findUserById(userId);
        return user != null && user.get("type").getAsInt() == 1 ? user : null;
    }

    /** Sets a class's subject (weekly classes) or faculty from the ids of a request; an error when one is unknown. */
    private Reply applyClassFields(JsonObject target, JsonObject body, boolean oneTime) {
        if (!oneTime && body.has("subjectId")) {
            JsonObject subject = findById(subjects, "id", body.get("subjectId").getAsInt());
            if (subject == null) return error(400, "No such subject");
            target.add("subjectId", subject.get("id"));
            target.add("subjectName", subject.get("name"));
        }
        if (body.has("facultyId")) {
            JsonObject faculty = findFaculty(body.get("facultyId").getAsInt());
            if (faculty == null) return error(400, "No such faculty");
            target.add("facultyId", faculty.get("id"));
            target.add("facultyName", faculty.get("name"));
        }
        return null;
    }

    private static int weekday(String date) {
        java.time.LocalDate day = java.time.LocalDate.parse(date);
        return day.getDayOfWeek().getValue() % 7;
    }

    /**
     * GET /v2/classes?batchId&date&search&offset&limit: the batch's classes on a date (weekly ones
     * on its weekday, 0 Sunday to 6 Saturday, and one-time ones on it), by start time, filtered by
     * subject, faculty or class name. POST creates classes: {"batchId", "facultyId", "timing":
     * {start, end, date, className, isOneTimeClass}} or {"batchId", "facultyId", "subjectId",
     * "days": [{day, start, end}]}. PUT /v2/classes/{id} changes a class's start, end, subject,
     * faculty, class name and date; DELETE removes it. Only the batch's owner changes classes.
     * GET /v2/classes/subjects: the subjects; GET /v2/classes/faculties: the org's tutors.
     */
    private Reply classes(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        String path = exchange.getRequestURI().getPath().substring("/v2/classes".length());
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange);
        if (path.equals("/subjects") && method.equals("GET")) {
            JsonObject data = new JsonObject();
            data.add("subjects", subjects.deepCopy());
            return data(data);
        }
        if (path.equals("/faculties") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonElement element : users) {
                JsonObject tutor = element.getAsJsonObject();
                if (tutor.get("type").getAsInt() != 1) continue;
                JsonObject item = new JsonObject();
                item.add("id", tutor.get("id"));
                item.add("name", tutor.get("name"));
                list.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("faculties", list);
            return data(data);
        }
        if ((path.isEmpty() || path.equals("/")) && method.equals("GET")) {
            JsonObject batch = findBatchById(intOr(query.get("batchId"), -1));
            if (batch == null || !canSee(user, batch)) return error(404, "No such batch");
            String date = query.get("date");
            if (date == null) return error(400, "A date is needed");
            int day = weekday(date);
            String search = query.getOrDefault("search", "").trim().toLowerCase();
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonElement element : classes) {
                JsonObject c = element.getAsJsonObject();
                if (c.get("batchId").getAsInt() != batch.get("id").getAsInt()) continue;
                boolean oneTime = c.has("isOneTimeClass") && c.get("isOneTimeClass").getAsInt() == 1;
                if (oneTime ? !date.equals(text(c, "date")) : c.get("day").getAsInt() != day) continue;
                String names = (text(c, "subjectName") + " " + text(c, "facultyName") + " " + text(c, "className")).toLowerCase();
                if (!search.isEmpty() && !names.contains(search)) continue;
                found.add(c);
            }
            found.sort((x, y) -> text(x, "start").compareTo(text(y, "start")));
            int offset = intOr(query.get("offset"), 0);
            int limit = intOr(query.get("limit"), 20);
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(found.size(), offset + limit); i++) page.add(found.get(i).deepCopy());
            JsonObject data = new JsonObject();
            data.add("classes", page);
            data.addProperty("hasMore", offset + limit < found.size());
            return data(data);
        }
        if ((path.isEmpty() || path.equals("/")) && method.equals("POST")) {
            JsonObject batch = findBatchById(body.has("batchId") ? body.get("batchId").getAsInt() : -1);
            if (batch == null) return error(404, "No such batch");
            if (batch.get("ownerUserId").getAsInt() != user.get("id").getAsInt()) return error(403, "Only the batch's owner adds classes");
            JsonArray made = new JsonArray();
            if (body.has("timing")) {
                JsonObject timing = body.getAsJsonObject("timing");
                String start = classTime(timing.get("start"));
                String end = classTime(timing.get("end"));
                if (start == null || end == null || end.compareTo(start) <= 0) return error(400, "The end time should be after the start time");
                if (!timing.has("date")) return error(400, "A one-time class needs a date");
                JsonObject c = new JsonObject();
                c.addProperty("isOneTimeClass", 1);
                c.add("date", timing.get("date"));
                c.addProperty("day", weekday(timing.get("date").getAsString()));
                c.add("className", timing.get("className"));
                c.addProperty("start", start);
                c.addProperty("end", end);
                Reply failed = applyClassFields(c, body, true);
                if (failed != null) return failed;
                made.add(c);
            } else {
                if (!body.has("days") || body.getAsJsonArray("days").size() == 0) return error(400, "Pick at least one day");
                for (JsonElement element : body.getAsJsonArray("days")) {
                    JsonObject day = element.getAsJsonObject();
                    String start = classTime(day.get("start"));
                    String end = classTime(day.get("end"));
                    if (start == null || end == null || end.compareTo(start) <= 0) return error(400, "The end time should be after the start time");
                    int weekday = day.get("day").getAsInt();
                    if (weekday < 0 || weekday > 6) return error(400, "No such day");
                    JsonObject c = new JsonObject();
                    c.addProperty("isOneTimeClass", 0);
                    c.addProperty("day", weekday);
                    c.addProperty("start", start);
                    c.addProperty("end", end);
                    Reply failed = applyClassFields(c, body, false);
                    if (failed != null) return failed;
                    made.add(c);
                }
            }
            for (JsonElement element : made) {
                JsonObject c = element.getAsJsonObject();
                int id = nextClassId++;
                c.addProperty("id", id);
                c.addProperty("classId", id);
                c.add("batchId", batch.get("id"));
                classes.add(c);
            }
            return message(made.size() + (made.size() == 1 ? " class created" : " classes created"));
        }
        String[] parts = path.split("/");
        if (parts.length == 2) {
            JsonObject c = findById(classes, "classId", intOr(parts[1], -1));
            if (c == null) return error(404, "No such class");
            JsonObject batch = findBatchById(c.get("batchId").getAsInt());
            if (batch == null || batch.get("ownerUserId").getAsInt() != user.get("id").getAsInt()) {
                return error(403, "Only the batch's owner changes its classes");
            }
            if (method.equals("DELETE")) {
                classes.remove(c);
                return message("Class removed");
            }
            if (method.equals("PUT")) {
                boolean oneTime = c.has("isOneTimeClass") && c.get("isOneTimeClass").getAsInt() == 1;
                String start = body.has("start") ? classTime(body.get("start")) : text(c, "start");
                String end = body.has("end") ? classTime(body.get("end")) : text(c, "end");
                if (start == null || end == null || end.compareTo(start) <= 0) return error(400, "The end time should be after the start time");
                JsonObject changed = c.deepCopy();
                Reply failed = applyClassFields(changed, body, oneTime);
                if (failed != null) return failed;
                changed.addProperty("start", start);
                changed.addProperty("end", end);
                if (oneTime && body.has("className")) changed.add("className", body.get("className"));
                if (oneTime && body.has("date")) {
                    changed.add("date", body.get("date"));
                    changed.addProperty("day", weekday(body.get("date").getAsString()));
                }
                for (Map.Entry<String, JsonElement> entry : changed.entrySet()) c.add(entry.getKey(), entry.getValue());
                return message("Class updated");
            }
        }
        return error(404, "Not found: " + method + " " + exchange.getRequestURI().getPath());
    }

    /**
     * GET /v2/batch-progress?userId: the batches the user is a student of, that the viewer may see,
     * each with the user's progress in it (none yet: an empty list).
     */
    private Reply batchProgress(HttpExchange exchange, JsonObject body) {
        JsonObject viewer = signedInAccount(exchange);
        if (viewer == null) return unauthorized(true);
        int userId = intOr(query(exchange).get("userId"), -1);
        JsonArray list = new JsonArray();
        for (JsonElement element : batches) {
            JsonObject batch = element.getAsJsonObject();
            if (batchStudent(batch, userId) == null || !canSee(viewer, batch)) continue;
            JsonObject item = new JsonObject();
            item.add("batchId", batch.get("id"));
            item.add("batchCode", batch.get("batchCode"));
            item.add("batchName", batch.get("name"));
            JsonArray progress = new JsonArray();
            for (JsonElement entry : batchProgress) {
                JsonObject p = entry.getAsJsonObject();
                if (p.get("userId").getAsInt() == userId && text(p, "batchCode").equalsIgnoreCase(text(batch, "batchCode"))) {
                    progress = p.getAsJsonArray("progress").deepCopy();
                }
            }
            item.add("progress", progress);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("batches", list);
        return data(data);
    }
}
