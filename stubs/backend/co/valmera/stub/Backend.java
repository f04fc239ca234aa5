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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in backend (not the product's server): a small HTTP server on 127.0.0.1 that keeps its
 * state in memory and answers the app's calls in the JSON shapes its models read. It starts with
 * the organisation and users of stubs/backend/data.json. It sends no SMS or email: each OTP that
 * it makes is printed ("OTP for ...") and kept, and only that OTP signs in.
 */
public final class Backend {

    /** The users' types (a user's "type"), as the app numbers them. */
    private static final int STUDENT = 1, PARENT = 2, TUTOR = 3;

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
        chatData = data;
        categories = data.has("categories") ? data.getAsJsonArray("categories") : new JsonArray();
        settings = data.has("settings") ? data.getAsJsonObject("settings") : new JsonObject();
        appVersion = data.has("appVersion") ? data.getAsJsonObject("appVersion") : new JsonObject();
        toolbarItems = data.has("toolbarItems") ? data.getAsJsonArray("toolbarItems") : new JsonArray();
        roadblocks = data.has("roadblocks") ? data.getAsJsonArray("roadblocks") : new JsonArray();
        notifications = data.has("notifications") ? data.getAsJsonArray("notifications") : new JsonArray();
        loadBatchesAndClasses(data);
        loadHomework(data);
        feeRecords = data.has("feeRecords") ? data.getAsJsonArray("feeRecords") : new JsonArray();
        feeSettings = data.has("feeSettings") ? data.getAsJsonObject("feeSettings") : new JsonObject();
        feeStructures = data.has("feeStructures") ? data.getAsJsonArray("feeStructures") : new JsonArray();
        caretakers = data.has("caretakers") ? data.getAsJsonArray("caretakers") : new JsonArray();
        smsCredits = data.has("smsCredits") ? data.getAsJsonObject("smsCredits") : new JsonObject();
        liveCredits = data.has("liveCredits") ? data.getAsJsonObject("liveCredits") : new JsonObject();
        enquiries = data.has("enquiries") ? data.getAsJsonArray("enquiries") : new JsonArray();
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
        server.createContext("/v2/batches", exchange -> handle(exchange, this::createBatch));
        server.createContext("/v2/subjects", exchange -> handle(exchange, this::orgSubjects));
        server.createContext("/v2/courses/", exchange -> handle(exchange, this::courseStudents));
        server.createContext("/v2/chat/conversations", exchange -> handle(exchange, this::conversations));
        server.createContext("/v2/chat/tutors", exchange -> handle(exchange, this::chatTutors));
        server.createContext("/v2/chat/receipts", exchange -> handle(exchange, this::messageReceipt));
        server.createContext("/v2/chat/broadcast", exchange -> handle(exchange, this::broadcast));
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
        server.createContext("/v2/leaderboard", exchange -> handle(exchange, this::leaderboard));
        server.createContext("/games/", this::gamePage);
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
        server.createContext("/v2/chat/conversations/check", exchange -> handle(exchange, this::checkConversation));
        server.createContext("/v2/chat/conversations/leave", exchange -> handle(exchange, this::leaveConversation));
        server.createContext("/v2/chat/conversations/update", exchange -> handle(exchange, this::updateConversation));
        server.createContext("/v2/chat/conversations/permission", exchange -> handle(exchange, this::muteConversation));
        server.createContext("/v2/chat/messages/delete", exchange -> handle(exchange, this::deleteMessages));
        server.createContext("/v2/chat/report", exchange -> handle(exchange, this::reportChat));
        server.createContext("/v2/chat/filters", exchange -> handle(exchange, this::chatFilters));
        server.createContext("/v2/files/signed", exchange -> handle(exchange, this::signedUploadUrls));
        server.createContext("/v2/chat/recipients", exchange -> handle(exchange, this::chatRecipients));
        server.createContext("/v2/chat/groups/participants", exchange -> handle(exchange, this::addGroupParticipants));
        server.createContext("/v2/chat/groups/update", exchange -> handle(exchange, this::updateGroup));
        server.createContext("/v2/payments/settings", exchange -> handle(exchange, this::feeSettings));
        server.createContext("/v2/payments/users/", exchange -> handle(exchange, this::userPayments));
        server.createContext("/v2/payments/instalments/", exchange -> handle(exchange, this::recordPayment));
        server.createContext("/v2/payments/reminders", exchange -> handle(exchange, this::feeReminder));
        server.createContext("/v2/payments/records", exchange -> handle(exchange, this::feeRecord));
        server.createContext("/v2/payments/structures", exchange -> handle(exchange, this::feeStructures));
        server.createContext("/v2/payments/caretakers", exchange -> handle(exchange, this::caretakers));
        coupons = data.has("coupons") ? data.getAsJsonArray("coupons") : new JsonArray();
        storeCourses = data.has("storeCourses") ? data.getAsJsonArray("storeCourses") : new JsonArray();
        server.createContext("/v2/coupons", exchange -> handle(exchange, this::coupons));
        server.createContext("/v2/batch-progress", exchange -> handle(exchange, this::batchProgress));
        server.createContext("/v2/sms/credits", exchange -> handle(exchange, this::smsCredits));
        server.createContext("/v2/sms/recharge", exchange -> handle(exchange, this::smsRecharge));
        server.createContext("/v2/live/credits", exchange -> handle(exchange, this::liveCredits));
        server.createContext("/v2/live/recharge", exchange -> handle(exchange, this::liveRecharge));
        emailCredits = data.has("emailCredits") ? data.getAsJsonObject("emailCredits") : new JsonObject();
        wallet = data.has("wallet") ? data.getAsJsonObject("wallet") : new JsonObject();
        server.createContext("/v2/recharge/header", exchange -> handle(exchange, this::rechargeHeader));
        server.createContext("/v2/email/credits", exchange -> handle(exchange, this::emailCredits));
        server.createContext("/v2/email/recharge", exchange -> handle(exchange, this::emailRecharge));
        server.createContext("/v2/wallet", exchange -> handle(exchange, this::wallet));
        server.createContext("/v2/enquiries/", exchange -> handle(exchange, this::enquiries));
        server.createContext("/v2/notification-recipients", exchange -> handle(exchange, this::notificationRecipients));
        server.createContext("/v2/notification-landing-screens", exchange -> handle(exchange, this::notificationLandingScreens));
        server.createContext("/v2/custom-notifications", exchange -> handle(exchange, this::customNotifications));
        server.createContext("/v2/sms/count", exchange -> handle(exchange, this::smsCount));
        server.createContext("/v2/announcements", exchange -> handle(exchange, this::announcements));
        courseDetails = data.has("courseDetails") ? data.getAsJsonArray("courseDetails") : new JsonArray();
        courseContents = data.has("courseContents") ? data.getAsJsonArray("courseContents") : new JsonArray();
        server.createContext("/v2/courses/detail", exchange -> handle(exchange, this::courseDetail));
        server.createContext("/v2/courses/payment", exchange -> handle(exchange, this::coursePayment));
        server.createContext("/v2/courses/contents", exchange -> handle(exchange, this::courseContents));
        server.createContext("/v2/courses/media/", this::courseMedia);
        server.createContext("/v2/homework", exchange -> handle(exchange, this::homework));
        loadTests(data);
        server.createContext("/v2/tests", exchange -> handle(exchange, this::tests));
        server.createContext("/v2/subjective-tests/", exchange -> handle(exchange, this::subjectiveTestAnswers));
        loadCoursePages(data);
        server.createContext("/v2/courses/overview", exchange -> handle(exchange, this::courseOverview));
        server.createContext("/v2/courses/tabs", exchange -> handle(exchange, this::courseTabs));
        server.createContext("/v2/courses/orders", exchange -> handle(exchange, this::courseOrder));
        server.createContext("/v2/courses/bundle", exchange -> handle(exchange, this::courseBundle));
        server.createContext("/v2/courses/coupons", exchange -> handle(exchange, this::courseCoupons));
        server.createContext("/v2/courses/state", exchange -> handle(exchange, this::courseBuyerState));
        server.createContext("/v2/courses/settings", exchange -> handle(exchange, this::courseSettings));
        server.createContext("/v2/courses/edit", exchange -> handle(exchange, this::editCourse));
        server.createContext("/v2/payments/gateways", exchange -> handle(exchange, this::paymentGateways));
        server.createContext("/v2/profiles/sections", exchange -> handle(exchange, this::saveProfileSections));
        server.createContext("/v2/profiles/email/verify", exchange -> handle(exchange, this::verifyProfileEmail));
        server.createContext("/v2/profiles/otp", exchange -> handle(exchange, this::profileOtp));
        server.createContext("/v2/live/courses", exchange -> handle(exchange, this::liveCourses));
        server.createContext("/v2/live/folders", exchange -> handle(exchange, this::liveFolders));
        liveSessions = data.has("liveSessions") ? data.getAsJsonArray("liveSessions") : new JsonArray();
        server.createContext("/v2/live/sessions/", exchange -> handle(exchange, this::liveSessions));
        server.createContext("/v2/live/rooms/", exchange -> handle(exchange, this::liveRooms));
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
            user.addProperty("type", body.has("type") ? body.get("type").getAsInt() : STUDENT);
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
        Reply chatWindow = chatWindow(exchange, body, userId);
        if (chatWindow != null) return chatWindow;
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
        boolean tutor = owned != null && owned.get("type").getAsInt() == TUTOR;
        data.add("notice", JsonNull.INSTANCE);
        JsonArray options = new JsonArray();
        if (tutor) {
            options.add(option("New chat", "SCREEN_SELECT_RECIPIENT"));
            JsonObject newGroup = option("New group", "SCREEN_CREATE_GROUP");
            newGroup.getAsJsonObject("deeplink").addProperty("paramOne", "start_group_chat");
            options.add(newGroup);
            // The announcement to several batches (notices and messages), with its batch picker opened at once.
            JsonObject announcement = option("Announcement", "SCREEN_CREATE_MESSAGE");
            announcement.getAsJsonObject("deeplink").addProperty("paramOne", "TYPE_MULTI_ANNOUNCEMENT");
            announcement.getAsJsonObject("deeplink").addProperty("paramTwo", "1");
            options.add(announcement);
            JsonObject broadcast = option("Broadcast", "SCREEN_SELECT_RECIPIENT");
            broadcast.getAsJsonObject("deeplink").addProperty("paramOne", "broadcast");
            options.add(broadcast);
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

    /** The broadcasts sent: {"id", "senderId", "recipientIds", "message", "messageType", "attachmentUrl", "createdAt"}. */
    private final JsonArray broadcasts = new JsonArray();

    /** POST /v2/chat/broadcast {"recipientIds", "message", "messageType", "attachmentUrl"}: a tutor's message to each recipient, in their chat. */
    private Reply broadcast(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (!"POST".equals(exchange.getRequestMethod())) return error(405, "Unsupported");
        if (!isTutor(viewer)) return error(403, "Only tutors send broadcasts");
        String message = text(body, "message");
        if (message == null || message.trim().isEmpty()) return error(400, "Enter a message");
        JsonArray recipients = new JsonArray();
        if (body.has("recipientIds")) {
            for (JsonElement id : body.getAsJsonArray("recipientIds")) {
                if (findUserById(intOr(id.getAsString(), -1)) == null) return error(404, "No user " + id.getAsString());
                recipients.add(intOr(id.getAsString(), -1));
            }
        }
        if (recipients.size() == 0) return error(400, "Select the recipients");
        JsonObject sent = new JsonObject();
        sent.addProperty("id", broadcasts.size() + 1);
        sent.addProperty("senderId", viewer);
        sent.add("recipientIds", recipients);
        sent.addProperty("message", message);
        sent.add("messageType", body.has("messageType") ? body.get("messageType") : JsonNull.INSTANCE);
        sent.add("attachmentUrl", body.has("attachmentUrl") ? body.get("attachmentUrl") : JsonNull.INSTANCE);
        sent.addProperty("createdAt", isoNow());
        broadcasts.add(sent);
        for (JsonElement recipient : recipients) {
            // Each recipient gets it from the sender in their one-to-one conversation, made if there is none.
            JsonObject delivery = new JsonObject();
            JsonArray participant = new JsonArray();
            participant.add(recipient);
            delivery.add("participantList", participant);
            JsonObject details = new JsonObject();
            details.addProperty("type", intOr(text(body, "messageType"), 1));
            details.addProperty("message", message);
            details.add("attachmentUrl", sent.get("attachmentUrl"));
            delivery.add("messageDetails", details);
            startConversation(delivery, viewer);
        }
        return message("Broadcast sent to " + recipients.size() + " recipients");
    }

    /** The broadcasts that went to the user (for the tests). */
    public synchronized JsonArray broadcastsTo(int userId) {
        JsonArray list = new JsonArray();
        for (JsonElement element : broadcasts) {
            if (element.getAsJsonObject().getAsJsonArray("recipientIds").contains(new com.google.gson.JsonPrimitive(userId))) list.add(element.deepCopy());
        }
        return list;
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
     * PUT /v2/batches/{code} {"name", "subjectIds", "batchCoownerSettings"} (each may be left out)
     * changes the batch (only its owner) and answers its details as GET does.
     */
    private Reply batches(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/batches/".length()).split("/");
        JsonObject batch = findBatch(parts[0]);
        if (batch == null || !canSee(user, batch)) return error(404, "No batch with the code " + parts[0]);
        String method = exchange.getRequestMethod();
        if (parts.length == 1 && method.equals("GET")) return batchReply(batch);
        if (parts.length == 1 && method.equals("PUT")) {
            if (batch.get("ownerUserId").getAsInt() != user.get("id").getAsInt()) return error(403, "Only the batch's owner can change it");
            Reply refused = applyBatchFields(batch, body);
            return refused != null ? refused : batchReply(batch);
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

    /** {"data": {"batch": {...}}}: the batch's stored keys and its details. */
    private Reply batchReply(JsonObject batch) {
        JsonObject details = new JsonObject();
        for (String key : new String[]{"id", "batchCode", "name", "ownerUserId"}) details.add(key, batch.get(key));
        details.addProperty("studentsCount", batch.getAsJsonArray("students").size());
        addBatchDetails(batch, details);
        JsonObject data = new JsonObject();
        data.add("batch", details);
        return data(data);
    }

    /**
     * Sets a batch's name, its subjects (subjectIds; subjectName their names) and its co-owners'
     * permissions from a request; an error, with nothing changed, for an empty name or an unknown subject.
     */
    private Reply applyBatchFields(JsonObject batch, JsonObject body) {
        String name = body.has("name") ? body.get("name").getAsString().trim() : null;
        if (name != null && name.isEmpty()) return error(400, "Enter the batch's name");
        JsonArray ids = new JsonArray();
        StringBuilder names = new StringBuilder();
        if (body.has("subjectIds")) {
            for (JsonElement id : body.getAsJsonArray("subjectIds")) {
                JsonObject subject = findById(subjects, "id", id.getAsInt());
                if (subject == null) return error(400, "No such subject");
                ids.add(subject.get("id"));
                names.append(names.length() == 0 ? "" : ", ").append(subject.get("name").getAsString());
            }
            batch.add("subjectIds", ids);
            batch.addProperty("subjectName", names.toString());
        }
        if (name != null) batch.addProperty("name", name);
        if (body.has("batchCoownerSettings")) batch.add("batchCoownerSettings", body.getAsJsonObject("batchCoownerSettings").deepCopy());
        return null;
    }

    /**
     * POST /v2/batches {"name", "subjectIds"}: a tutor's new batch, which they own, without students,
     * its co-owners allowed everything; answers its details (with its new batchCode) as GET does.
     */
    private Reply createBatch(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        if (!exchange.getRequestMethod().equals("POST")) return error(405, "Unsupported");
        if (user.get("type").getAsInt() != TUTOR) return error(403, "Only a tutor creates batches");
        if (!body.has("name")) return error(400, "Enter the batch's name");
        int id = 0;
        for (JsonElement element : batches) id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
        JsonObject batch = new JsonObject();
        batch.addProperty("id", id + 1);
        batch.addProperty("batchCode", "B" + (id + 1));
        batch.add("ownerUserId", user.get("id"));
        batch.add("students", new JsonArray());
        batch.add("requests", new JsonArray());
        batch.addProperty("createdDate", isoNow());
        batch.add("subjectIds", new JsonArray());
        JsonObject permissions = new JsonObject();
        for (String key : new String[]{"studentManagementPermission", "testPermission", "resourceManagementPermission",
                "announcementPermission", "batchEditPermission", "homeworkManagementPermission", "attendancePermission"}) {
            permissions.addProperty(key, 1);
        }
        batch.add("batchCoownerSettings", permissions);
        Reply refused = applyBatchFields(batch, body);
        if (refused != null) return refused;
        batches.add(batch);
        return batchReply(batch);
    }

    /** GET /v2/subjects: the organisation's subjects, which a batch's subjects are picked from. */
    private Reply orgSubjects(HttpExchange exchange, JsonObject body) {
        if (signedInAccount(exchange) == null) return unauthorized(true);
        JsonObject data = new JsonObject();
        data.add("subjects", subjects.deepCopy());
        return data(data);
    }

    /** The batch of the code as the backend holds it (a copy), or null. */
    public synchronized JsonObject batchOf(String code) {
        JsonObject batch = findBatch(code);
        return batch == null ? null : batch.deepCopy();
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

    /** GET /v2/courses/{id}/students: a page of the course's students (its buyers), as a batch's are listed; to a tutor. */
    private Reply courseStudents(HttpExchange exchange, JsonObject body) {
        Integer viewer = signedInUser(exchange);
        if (viewer == null) return unauthorized(true);
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/courses/".length()).split("/");
        int courseId = intOr(parts[0], -1);
        if (parts.length != 2 || !"students".equals(parts[1]) || storeCourse(courseId) == null) return error(404, "No such course");
        if (!isTutor(viewer)) return error(403, "Only tutors see a course's students");
        JsonArray students = new JsonArray();
        for (JsonElement element : coursePurchases) {
            JsonObject purchase = element.getAsJsonObject();
            if (purchase.get("courseId").getAsInt() != courseId) continue;
            JsonObject entry = new JsonObject();
            entry.add("userId", purchase.get("userId"));
            entry.addProperty("isStudentActive", 1);
            if (!students.contains(entry)) students.add(entry);
        }
        JsonObject course = new JsonObject();
        course.add("students", students);
        course.add("requests", new JsonArray());
        return studentsPage(course, query(exchange));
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
            boolean tutor = findUserById(id).get("type").getAsInt() == TUTOR;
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
     * GET /v2/users/feed?screen&query[&categoryId]: the cards of a home feed (the home, grow and
     * store tabs, a dynamic screen): the cards of data.json's feedCards whose query is the feed's,
     * each with the link that a tap opens.
     */
    private Reply homeFeed(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        String feedQuery = query(exchange).get("query");
        JsonArray cards = new JsonArray();
        if (chatData.has("feedCards")) {
            for (JsonElement element : chatData.getAsJsonArray("feedCards")) {
                JsonObject card = element.getAsJsonObject();
                if (!java.util.Objects.equals(text(card, "query"), feedQuery)) continue;
                JsonObject copy = card.deepCopy();
                copy.remove("query");
                cards.add(copy);
            }
        }
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        return data(data);
    }

    /**
     * GET /v2/leaderboard?type[&testId&batchTestId|&contentId&courseId][&limit]: the ranks of a
     * test's scores (data.json's leaderboardScores), highest first; equal scores share a rank.
     * BATCH: the scores of the test in that batch (batchTestId); INSTITUTE: all of the test's
     * scores; COURSE: the scores of a course's content (contentId). limit > 0 keeps the first ranks.
     */
    private Reply leaderboard(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        java.util.Map<String, String> params = query(exchange);
        String type = params.getOrDefault("type", "");
        int testId = intOr(params.get("testId"), -1);
        int batchTestId = intOr(params.get("batchTestId"), -1);
        int contentId = intOr(params.get("contentId"), -1);
        int limit = intOr(params.get("limit"), -1);
        java.util.List<JsonObject> scores = new java.util.ArrayList<>();
        JsonArray all = chatData.has("leaderboardScores") ? chatData.getAsJsonArray("leaderboardScores") : new JsonArray();
        for (JsonElement element : all) {
            JsonObject score = element.getAsJsonObject();
            boolean kept;
            switch (type) {
                case "BATCH": kept = intOr(text(score, "testId"), -2) == testId && intOr(text(score, "batchTestId"), -2) == batchTestId; break;
                case "INSTITUTE": kept = intOr(text(score, "testId"), -2) == testId; break;
                case "COURSE": kept = intOr(text(score, "contentId"), -2) == contentId; break;
                default: return error(400, "Unknown leaderboard type");
            }
            if (kept) scores.add(score);
        }
        scores.sort((a, b) -> Double.compare(b.get("score").getAsDouble(), a.get("score").getAsDouble()));
        JsonArray ranks = new JsonArray();
        int rank = 0;
        double previous = Double.NaN;
        for (int i = 0; i < scores.size(); i++) {
            JsonObject score = scores.get(i);
            double value = score.get("score").getAsDouble();
            if (value != previous) rank = i + 1;
            previous = value;
            if (limit > 0 && rank > limit) break;
            JsonObject student = findUserById(score.get("userId").getAsInt());
            JsonObject item = new JsonObject();
            item.addProperty("rank", rank);
            item.addProperty("userId", score.get("userId").getAsInt());
            item.addProperty("name", student == null ? "" : text(student, "name"));
            item.add("score", score.get("score"));
            item.add("maxScore", score.get("maxScore"));
            ranks.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("ranks", ranks);
        return data(data);
    }

    /** GET /games/: the game page that the game web view opens (a plain local page, no outside site). */
    private void gamePage(HttpExchange exchange) throws IOException {
        byte[] reply = ("<!DOCTYPE html><html><head><title>Brain games</title></head><body>"
                + "<h1>Brain games</h1><p>Solve the puzzle: 12 + 7 = ?</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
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
        if (findUserById(userId).get("type").getAsInt() != TUTOR) return error(403, "Only the institute's tutors manage users");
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
        boolean canEdit = viewer == user.get("id").getAsInt() || findUserById(viewer).get("type").getAsInt() == TUTOR;
        if ("image".equals(parts[1]) && "POST".equals(exchange.getRequestMethod())) {
            if (!canEdit) return error(403, "You cannot edit this profile");
            String url = body.has("imageUrl") && !body.get("imageUrl").isJsonNull() ? body.get("imageUrl").getAsString() : "";
            user.addProperty("imageUrl", url);
            return data(profileMeta(user));
        }
        if ("sections".equals(parts[1])) return data(profileSections(user, canEdit));
        if (!"tabs".equals(parts[1])) return error(404, "No such profile page");
        JsonObject meta = profileMeta(user);
        meta.addProperty("hasProfileEditingPermission", canEdit ? 1 : 0);
        if (user.get("type").getAsInt() == STUDENT) meta.add("parents", parentsOf(user));
        String[][] tabsOfType;
        switch (user.get("type").getAsInt()) {
            case STUDENT:
                tabsOfType = new String[][]{{"INFO", "Info"}, {"BATCHES", "Batches"}, {"COURSES", "Courses"},
                        {"PERFORMANCE", "Performance"}, {"ASSIGNMENTS", "Assignments"}, {"PAYMENTS", "Payments"}};
                break;
            case TUTOR:
                tabsOfType = new String[][]{{"INFO", "Info"}, {"BATCHES", "Batches"}, {"COURSES", "Courses"}};
                break;
            case PARENT:
                tabsOfType = new String[][]{{"INFO", "Info"}, {"PAYMENTS", "Payments"}};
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
        if (findUserById(viewer).get("type").getAsInt() != TUTOR) return error(403, "Only tutors change a student's status");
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
                    String name = query(exchange, "fileName");
                    // The file's address keeps its extension (a.pdf is kept at /v2/files/{uuid}.pdf).
                    String id = UUID.randomUUID() + (name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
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
            if (type != TUTOR && type != STUDENT && !(type == PARENT && parents)) return error(400, "Choose a tutor, student or parent account");
            int id = 0;
            for (JsonElement element : users) id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
            user = new JsonObject();
            user.addProperty("id", id + 1);
            user.addProperty("name", name.trim());
            user.addProperty("mobile", session[0].equals(text(contact, "mobile")) ? session[0] : null);
            user.addProperty("email", session[0].equals(text(contact, "email")) ? session[0] : null);
            user.addProperty("type", type);
            user.addProperty(new String[]{"studentId", "parentId", "tutorId"}[type - 1], (id + 1) * 10 + 1);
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
    /** A course as the backend keeps it, with its detail (description, discount, validity). */
    public synchronized JsonObject courseOf(int id) {
        JsonObject course = storeCourse(id).deepCopy();
        for (java.util.Map.Entry<String, JsonElement> entry : courseDetailOf(id).entrySet()) {
            if (!course.has(entry.getKey())) course.add(entry.getKey(), entry.getValue());
        }
        return course;
    }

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
        boolean tutor = findUserById(viewer).get("type").getAsInt() == TUTOR;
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
            if (parent != null && parent.get("type").getAsInt() != PARENT) return error(400, "This contact belongs to another user");
            if (parent == null) {
                int id = 0;
                for (JsonElement element : users) id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
                parent = new JsonObject();
                parent.addProperty("id", id + 1);
                parent.addProperty("name", name);
                parent.addProperty("mobile", mobile);
                parent.addProperty("email", email);
                parent.addProperty("type", PARENT);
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
        if (user.get("type").getAsInt() != TUTOR) return error(403, "Only tutors have bank details");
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
        boolean tutor = user.get("type").getAsInt() == TUTOR;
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
            java.util.Set<String> sentOnce = new java.util.HashSet<>();
            java.util.Set<String> scheduledOnce = new java.util.HashSet<>();
            for (JsonElement element : notifications) {
                JsonObject n = element.getAsJsonObject();
                boolean mine = n.has("createdBy") && n.get("createdBy").getAsInt() == viewer;
                boolean isScheduled = n.has("scheduled") && n.get("scheduled").getAsInt() == 1;
                if (mine && isScheduled && (!n.has("sendId") || scheduledOnce.add(text(n, "sendId")))) scheduled++;
                boolean wanted = "RECEIVED".equals(type) ? n.get("userId").getAsInt() == viewer && !isScheduled
                        : mine && ("SCHEDULED".equals(type) == isScheduled);
                // The copies of one sent notification (one a receiver) are listed once to their sender.
                if (wanted && !"RECEIVED".equals(type) && n.has("sendId") && !sentOnce.add(text(n, "sendId"))) wanted = false;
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
    /** The subjects' chapters (data.json's "chapters": id, subjectId, name, topics [{id, name}]). */
    private JsonArray chapters;
    private JsonArray classes;
    private int nextClassId = 1000;
    /** A student's progress in a batch (data.json's "batchProgress": userId, batchCode, progress). */
    private JsonArray batchProgress;

    private void loadBatchesAndClasses(JsonObject data) {
        batchTabs = data.has("batchTabs") ? data.getAsJsonArray("batchTabs") : new JsonArray();
        subjects = data.has("subjects") ? data.getAsJsonArray("subjects") : new JsonArray();
        chapters = data.has("chapters") ? data.getAsJsonArray("chapters") : new JsonArray();
        classes = data.has("classes") ? data.getAsJsonArray("classes") : new JsonArray();
        batchProgress = data.has("batchProgress") ? data.getAsJsonArray("batchProgress") : new JsonArray();
        for (JsonElement element : classes) nextClassId = Math.max(nextClassId, element.getAsJsonObject().get("classId").getAsInt() + 1);
    }

    /** The batch details the batch screens show besides the stored keys: its owner, creation date, co-owner permissions and classes (timings). */
    private void addBatchDetails(JsonObject batch, JsonObject details) {
        JsonArray timings = new JsonArray();
        for (JsonElement element : classes) {
            if (element.getAsJsonObject().get("batchId").getAsInt() == batch.get("id").getAsInt()) timings.add(element.deepCopy());
        }
        details.add("timings", timings);
        JsonObject owner = findUserById(batch.get("ownerUserId").getAsInt());
        details.add("ownerId", batch.get("ownerUserId"));
        if (owner != null && owner.has("premiumStatus")) details.add("ownerPremiumStatus", owner.get("premiumStatus"));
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
        return user != null && user.get("type").getAsInt() == TUTOR ? user : null;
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
     * on its weekday, 0 Sunday to 6 Saturday, and one-time ones on it; without a date all of them, by
     * weekday), by start time, filtered by
     * subject, faculty or class name. POST creates classes: {"batchId", "facultyId", "timing":
     * {start, end, date, className, isOneTimeClass}} or {"batchId", "facultyId", "subjectId",
     * "days": [{day, start, end}]}. PUT /v2/classes/{id} changes a class's start, end, subject,
     * faculty, class name and date; DELETE removes it. Only the batch's owner changes classes.
     * GET /v2/classes/subjects?batchId: the batch's subjects (all subjects for a batch whose subjects
     * were never set); GET /v2/classes/subjects/{id}/chapters: a subject's chapters with their
     * topics; GET /v2/classes/faculties: the org's tutors.
     */
    private Reply classes(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        String path = exchange.getRequestURI().getPath().substring("/v2/classes".length());
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange);
        if (path.equals("/subjects") && method.equals("GET")) {
            JsonObject batch = findBatchById(intOr(query.get("batchId"), -1));
            JsonArray list = new JsonArray();
            for (JsonElement subject : subjects) {
                if (batch == null || !batch.has("subjectIds") || batch.getAsJsonArray("subjectIds").contains(subject.getAsJsonObject().get("id"))) {
                    list.add(subject.deepCopy());
                }
            }
            JsonObject data = new JsonObject();
            data.add("subjects", list);
            return data(data);
        }
        if (path.matches("/subjects/\\d+/chapters") && method.equals("GET")) {
            int subjectId = Integer.parseInt(path.split("/")[2]);
            JsonArray list = new JsonArray();
            for (JsonElement element : chapters) {
                if (element.getAsJsonObject().get("subjectId").getAsInt() == subjectId) list.add(element.deepCopy());
            }
            JsonObject data = new JsonObject();
            data.add("chapters", list);
            return data(data);
        }
        if (path.equals("/faculties") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonElement element : users) {
                JsonObject tutor = element.getAsJsonObject();
                if (tutor.get("type").getAsInt() != TUTOR) continue;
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
            int day = date == null ? -1 : weekday(date);
            String search = query.getOrDefault("search", "").trim().toLowerCase();
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonElement element : classes) {
                JsonObject c = element.getAsJsonObject();
                if (c.get("batchId").getAsInt() != batch.get("id").getAsInt()) continue;
                boolean oneTime = c.has("isOneTimeClass") && c.get("isOneTimeClass").getAsInt() == 1;
                if (date != null && (oneTime ? !date.equals(text(c, "date")) : c.get("day").getAsInt() != day)) continue;
                String names = (text(c, "subjectName") + " " + text(c, "facultyName") + " " + text(c, "className")).toLowerCase();
                if (!search.isEmpty() && !names.contains(search)) continue;
                found.add(c);
            }
            found.sort(java.util.Comparator.comparing((JsonObject c) -> date == null ? c.get("day").getAsInt() : 0)
                    .thenComparing(c -> text(c, "start")));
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

    // ---- chat window

    /** data.json as read: its "chatMessages" (each with its conversationId) and "chatReportReasons". */
    private JsonObject chatData;
    /** Reports received: conversationId, messageId (or null), reasonId, reason and the reporting user. */
    private final JsonArray chatReports = new JsonArray();
    private int nextChatId = 1;

    /** Whether a file of that name was uploaded (POST /v2/files). */
    public synchronized boolean hasFile(String fileName) {
        return fileNames.containsValue(fileName);
    }

    /** The reports received so far. */
    public synchronized int chatReportCount() {
        return chatReports.size();
    }

    /** The chats' messages as the backend keeps them. */
    public synchronized JsonArray chatMessages() {
        if (!chatData.has("chatMessages")) chatData.add("chatMessages", new JsonArray());
        return chatData.getAsJsonArray("chatMessages");
    }

    private JsonObject findConversation(String id) {
        for (JsonElement element : conversations) {
            if (id != null && id.equals(text(element.getAsJsonObject(), "conversationId"))) return element.getAsJsonObject();
        }
        return null;
    }

    private static boolean inArray(JsonObject object, String key, int userId) {
        if (!object.has(key)) return false;
        for (JsonElement id : object.getAsJsonArray(key)) if (id.getAsInt() == userId) return true;
        return false;
    }

    private static void removeFromArray(JsonObject object, String key, int userId) {
        if (!object.has(key)) return;
        JsonArray kept = new JsonArray();
        for (JsonElement id : object.getAsJsonArray(key)) if (id.getAsInt() != userId) kept.add(id);
        object.add(key, kept);
    }

    /** The conversation as the chat window reads it: the viewer's isMute and hasLeft, without the per-user lists. */
    private JsonObject chatConversationJson(JsonObject conversation, int viewer) {
        JsonObject json = conversationJson(conversation, viewer);
        json.addProperty("isMute", inArray(conversation, "mutedBy", viewer) ? 1 : 0);
        json.addProperty("hasLeft", inArray(conversation, "leftParticipants", viewer) ? 1 : 0);
        json.remove("mutedBy");
        json.remove("leftParticipants");
        json.remove("admins");
        json.remove("mutedMembers");
        JsonObject permissions = new JsonObject();
        int admin = inArray(conversation, "admins", viewer) ? 1 : 0;
        permissions.addProperty("isAdmin", admin);
        permissions.addProperty("canTurnOffReply", admin);
        permissions.addProperty("canDeleteMembers", admin);
        permissions.addProperty("canAddMembers", admin);
        json.add("permissions", permissions);
        return json;
    }

    private JsonObject messageJson(JsonObject message) {
        JsonObject json = message.deepCopy();
        JsonObject sender = findUserById(message.get("userId").getAsInt());
        json.add("userName", sender == null ? JsonNull.INSTANCE : sender.get("name"));
        json.add("userImageUrl", sender != null && sender.has("imageUrl") ? sender.get("imageUrl") : JsonNull.INSTANCE);
        return json;
    }

    /** The conversation's messages, oldest first. */
    private java.util.List<JsonObject> messagesOf(String conversationId) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement element : chatMessages()) {
            if (conversationId.equals(text(element.getAsJsonObject(), "conversationId"))) list.add(element.getAsJsonObject());
        }
        list.sort((a, b) -> String.valueOf(text(a, "messageTime")).compareTo(String.valueOf(text(b, "messageTime"))));
        return list;
    }

    /** The conversation's last message, as the chat list shows it (none when it has no messages left). */
    private void updateLastMessage(JsonObject conversation) {
        java.util.List<JsonObject> list = messagesOf(text(conversation, "conversationId"));
        if (list.isEmpty()) {
            conversation.add("lastMessageDetails", JsonNull.INSTANCE);
            return;
        }
        JsonObject last = list.get(list.size() - 1);
        JsonObject details = new JsonObject();
        details.add("lastMessageId", last.get("messageId"));
        details.add("lastMessage", last.get("messageText"));
        details.add("lastMessageCreatedBy", last.get("userId"));
        details.addProperty("lastMessageCreatedAt", java.time.Instant.parse(text(last, "messageTime")).toEpochMilli());
        conversation.add("lastMessageDetails", details);
    }

    private static final int CHAT_PAGE = 20;

    /**
     * The chat window's calls under /v2/chat/conversations/: GET {id} (also for a user who left the
     * group), GET {id}/messages (newest first: a page older than lastMessageId, or the span from
     * parentMessageId to childMessageId), GET {id}/participants, and POST (no id): start a
     * conversation. Null for the chat list's calls.
     */
    private Reply chatWindow(HttpExchange exchange, JsonObject body, int userId) {
        String path = exchange.getRequestURI().getPath();
        String prefix = "/v2/chat/conversations/";
        if ("POST".equals(exchange.getRequestMethod()) && path.replaceAll("/+$", "").equals("/v2/chat/conversations")) {
            return startConversation(body, userId);
        }
        if (!path.startsWith(prefix) || path.length() <= prefix.length()) return null;
        String[] parts = path.substring(prefix.length()).split("/");
        JsonObject conversation = findConversation(parts[0]);
        if (conversation == null || !(hasParticipant(conversation, userId) || inArray(conversation, "leftParticipants", userId))) {
            return error(404, "No such conversation");
        }
        if (parts.length == 1) return data(chatConversationJson(conversation, userId));
        Map<String, String> query = query(exchange);
        if (parts[1].equals("messages")) {
            java.util.List<JsonObject> list = messagesOf(parts[0]);
            JsonArray page = new JsonArray();
            String parent = query.get("parentMessageId");
            String child = query.get("childMessageId");
            if (parent != null && child != null) {
                boolean inSpan = false;
                for (int i = list.size() - 1; i >= 0; i--) {
                    String id = text(list.get(i), "messageId");
                    if (id.equals(child)) inSpan = true;
                    if (inSpan) page.add(messageJson(list.get(i)));
                    if (id.equals(parent)) break;
                }
            } else {
                int end = list.size();
                String last = query.get("lastMessageId");
                if (last != null) {
                    for (int i = 0; i < list.size(); i++) if (last.equals(text(list.get(i), "messageId"))) end = i;
                }
                for (int i = end - 1; i >= Math.max(0, end - CHAT_PAGE); i--) page.add(messageJson(list.get(i)));
            }
            JsonObject data = new JsonObject();
            data.add("conversation", chatConversationJson(conversation, userId));
            data.add("messages", page);
            return data(data);
        }
        if (parts[1].equals("participants")) {
            String search = query.getOrDefault("search", "").toLowerCase();
            int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            java.util.List<JsonObject> matching = new java.util.ArrayList<>();
            for (JsonElement id : conversation.getAsJsonArray("participants")) {
                JsonObject user = findUserById(id.getAsInt());
                if (user != null && user.get("name").getAsString().toLowerCase().contains(search)) matching.add(user);
            }
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) {
                JsonObject user = matching.get(i);
                JsonObject participant = new JsonObject();
                participant.add("userId", user.get("id"));
                participant.add("name", user.get("name"));
                participant.add("imageUrl", user.has("imageUrl") ? user.get("imageUrl") : JsonNull.INSTANCE);
                participant.add("userType", user.get("type"));
                JsonObject permissions = new JsonObject();
                permissions.addProperty("isAdmin", inArray(conversation, "admins", user.get("id").getAsInt()) ? 1 : 0);
                permissions.addProperty("canReply", inArray(conversation, "mutedMembers", user.get("id").getAsInt()) ? 0 : 1);
                participant.add("permissions", permissions);
                page.add(participant);
            }
            JsonObject data = new JsonObject();
            data.add("participantList", page);
            data.addProperty("totalCount", matching.size());
            return data(data);
        }
        return error(404, "Not found");
    }

    private JsonObject conversationAnswer(String conversationId, boolean existing) {
        JsonObject data = new JsonObject();
        data.addProperty("_conversationId", conversationId);
        data.addProperty("isExisting", existing ? 1 : 0);
        return data;
    }

    private JsonObject oneToOne(int userId, int otherId) {
        for (JsonElement element : conversations) {
            JsonObject conversation = element.getAsJsonObject();
            if (conversation.get("conversationType").getAsInt() == 1 && hasParticipant(conversation, userId)
                    && hasParticipant(conversation, otherId)) return conversation;
        }
        return null;
    }

    /** GET /v2/chat/conversations/check?participantId: the one-to-one conversation with that user, if there is one. */
    private Reply checkConversation(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        String other = query(exchange).get("participantId");
        if (other == null) return error(400, "participantId is required");
        JsonObject conversation = oneToOne(userId, Integer.parseInt(other));
        if (conversation == null) {
            JsonObject data = new JsonObject();
            data.add("_conversationId", JsonNull.INSTANCE);
            data.addProperty("isExisting", 0);
            return data(data);
        }
        return data(conversationAnswer(text(conversation, "conversationId"), true));
    }

    /**
     * POST /v2/chat/conversations {conversationType, participantList, conversationName, messageDetails
     * {type, message, attachmentUrl, attachmentType}}: a one-to-one conversation that exists already
     * is reused; the first message, if given, is stored.
     */
    private Reply startConversation(JsonObject body, int userId) {
        if (!body.has("participantList") || body.getAsJsonArray("participantList").size() == 0) {
            return error(400, "Pick who the conversation is with");
        }
        int type = body.has("conversationType") ? body.get("conversationType").getAsInt() : 1;
        JsonArray participants = new JsonArray();
        participants.add(userId);
        for (JsonElement id : body.getAsJsonArray("participantList")) {
            if (findUserById(id.getAsInt()) == null) return error(400, "No such user: " + id);
            if (id.getAsInt() != userId) participants.add(id.getAsInt());
        }
        JsonObject conversation = type == 1 ? oneToOne(userId, participants.get(participants.size() - 1).getAsInt()) : null;
        boolean existing = conversation != null;
        if (conversation == null) {
            if (type != 1 && (text(body, "conversationName") == null || text(body, "conversationName").trim().isEmpty())) {
                return error(400, "Give the group a name");
            }
            conversation = new JsonObject();
            conversation.addProperty("conversationId", "c-new-" + nextChatId++);
            conversation.addProperty("conversationName", type == 1 ? null : text(body, "conversationName").trim());
            conversation.add("conversationImage", JsonNull.INSTANCE);
            conversation.addProperty("conversationType", type);
            conversation.add("participants", participants);
            JsonArray admins = new JsonArray();
            admins.add(userId);
            conversation.add("admins", admins);
            conversation.addProperty("unreadMessageCount", 0);
            conversation.add("lastMessageDetails", JsonNull.INSTANCE);
            conversations.add(conversation);
        }
        JsonObject details = body.has("messageDetails") && body.get("messageDetails").isJsonObject()
                ? body.getAsJsonObject("messageDetails") : null;
        if (details != null && text(details, "message") != null) {
            JsonObject message = new JsonObject();
            message.addProperty("messageId", "m-new-" + nextChatId++);
            message.add("conversationId", conversation.get("conversationId"));
            message.addProperty("messageText", text(details, "message"));
            message.addProperty("messageType", details.has("type") ? details.get("type").getAsInt() : 1);
            message.addProperty("messageTime", isoNow());
            message.addProperty("messageStatus", 1);
            message.addProperty("messageAttachmentUrl", text(details, "attachmentUrl"));
            message.addProperty("messageAttachmentType", text(details, "attachmentType"));
            message.addProperty("userId", userId);
            chatMessages().add(message);
            updateLastMessage(conversation);
            for (JsonElement id : conversation.getAsJsonArray("participants")) {
                if (id.getAsInt() != userId) conversation.addProperty("unreadMessageCount",
                        conversation.get("unreadMessageCount").getAsInt() + 1);
            }
        }
        return data(conversationAnswer(text(conversation, "conversationId"), existing));
    }

    private JsonObject conversationOf(JsonObject body, int userId) {
        JsonObject conversation = findConversation(text(body, "_conversationId"));
        return conversation != null && hasParticipant(conversation, userId) ? conversation : null;
    }

    private static Reply done(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", message);
        return new Reply(200, reply);
    }

    /** POST /v2/chat/messages/delete {_conversationId, _messageIdList}: deletes the user's own messages among them. */
    private Reply deleteMessages(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        JsonObject conversation = conversationOf(body, userId);
        if (conversation == null) return error(404, "No such conversation");
        java.util.Set<String> ids = new java.util.HashSet<>();
        if (body.has("_messageIdList")) for (JsonElement id : body.getAsJsonArray("_messageIdList")) ids.add(id.getAsString());
        JsonArray kept = new JsonArray();
        int deleted = 0;
        for (JsonElement element : chatMessages()) {
            JsonObject message = element.getAsJsonObject();
            if (ids.contains(text(message, "messageId")) && text(body, "_conversationId").equals(text(message, "conversationId"))) {
                if (message.get("userId").getAsInt() != userId) return error(403, "You can delete only your own messages");
                deleted++;
            } else {
                kept.add(message);
            }
        }
        if (deleted == 0) return error(404, "No such message");
        chatData.add("chatMessages", kept);
        updateLastMessage(conversation);
        return done(deleted == 1 ? "Message deleted" : deleted + " messages deleted");
    }

    /** POST /v2/chat/conversations/leave {_conversationId}: the user leaves the group (not a one-to-one chat). */
    private Reply leaveConversation(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        JsonObject conversation = conversationOf(body, userId);
        if (conversation == null) return error(404, "No such conversation");
        if (conversation.get("conversationType").getAsInt() == 1) return error(400, "A one-to-one chat cannot be left");
        removeFromArray(conversation, "participants", userId);
        removeFromArray(conversation, "admins", userId);
        if (!conversation.has("leftParticipants")) conversation.add("leftParticipants", new JsonArray());
        conversation.getAsJsonArray("leftParticipants").add(userId);
        return done("You left the group");
    }

    /**
     * POST /v2/chat/conversations/update {_conversationId, and deleteConversation 1 (the user's copy
     * goes: they leave it), clearConversation 1 (its messages go), or replyStatus}.
     */
    private Reply updateConversation(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        JsonObject conversation = conversationOf(body, userId);
        if (conversation == null) return error(404, "No such conversation");
        if (body.has("deleteConversation") && body.get("deleteConversation").getAsInt() == 1) {
            removeFromArray(conversation, "participants", userId);
            return done("Conversation deleted");
        }
        if (body.has("clearConversation") && body.get("clearConversation").getAsInt() == 1) {
            JsonArray kept = new JsonArray();
            for (JsonElement element : chatMessages()) {
                if (!text(conversation, "conversationId").equals(text(element.getAsJsonObject(), "conversationId"))) kept.add(element);
            }
            chatData.add("chatMessages", kept);
            updateLastMessage(conversation);
            return done("Conversation cleared");
        }
        if (body.has("replyStatus")) {
            conversation.add("replyStatus", body.get("replyStatus"));
            return done("Reply setting saved");
        }
        return error(400, "Nothing to update");
    }

    /** POST /v2/chat/conversations/permission {_conversationId, isMute 1 or 0}: mutes or unmutes it for the user. */
    private Reply muteConversation(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        JsonObject conversation = conversationOf(body, userId);
        if (conversation == null) return error(404, "No such conversation");
        if (!body.has("isMute")) return error(400, "isMute is required");
        removeFromArray(conversation, "mutedBy", userId);
        if (body.get("isMute").getAsInt() == 1) {
            if (!conversation.has("mutedBy")) conversation.add("mutedBy", new JsonArray());
            conversation.getAsJsonArray("mutedBy").add(userId);
        }
        return done(body.get("isMute").getAsInt() == 1 ? "Conversation muted" : "Conversation unmuted");
    }

    /**
     * GET /v2/chat/report: the reasons to pick (data.json's chatReportReasons); POST /v2/chat/report
     * {conversationId, messageId, reasonId, reason}: keeps the report.
     */
    private Reply reportChat(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        if ("GET".equals(exchange.getRequestMethod())) {
            JsonObject data = new JsonObject();
            data.addProperty("title", "Why are you reporting this?");
            data.add("reasons", chatData.has("chatReportReasons") ? chatData.get("chatReportReasons") : new JsonArray());
            return data(data);
        }
        JsonObject conversation = findConversation(text(body, "conversationId"));
        if (conversation == null || !(hasParticipant(conversation, userId) || inArray(conversation, "leftParticipants", userId))) {
            return error(404, "No such conversation");
        }
        if (text(body, "reason") == null) return error(400, "Pick a reason");
        JsonObject report = body.deepCopy();
        report.addProperty("userId", userId);
        chatReports.add(report);
        return done("Thank you, we will look into it");
    }

    private static final String[][] CHAT_USER_TYPES = {{"3", "Tutors"}, {"1", "Students"}, {"2", "Parents"}};

    private static java.util.Set<Integer> idSet(String list) {
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        if (list != null) for (String id : list.split(",")) if (!id.trim().isEmpty()) ids.add(Integer.parseInt(id.trim()));
        return ids;
    }

    private static String userTypeName(int type) {
        for (String[] kind : CHAT_USER_TYPES) if (kind[0].equals(String.valueOf(type))) return kind[1].substring(0, kind[1].length() - 1);
        return "";
    }

    /**
     * GET /v2/chat/filters?type&search&offset: the options of the recipients' filters (type absent:
     * the kinds of user, the batches and the courses; "1" a page of batches, "2" of courses).
     */
    private Reply chatFilters(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        Map<String, String> query = query(exchange);
        String type = query.get("type");
        String search = query.getOrDefault("search", "").toLowerCase();
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JsonObject data = new JsonObject();
        if (type == null) {
            JsonArray kinds = new JsonArray();
            for (String[] kind : CHAT_USER_TYPES) {
                JsonObject option = new JsonObject();
                option.addProperty("id", Integer.parseInt(kind[0]));
                option.addProperty("name", kind[1]);
                kinds.add(option);
            }
            JsonObject userType = new JsonObject();
            userType.add("userTypeList", kinds);
            data.add("userType", userType);
        }
        JsonArray batchList = new JsonArray();
        if (type == null || type.equals("1")) {
            java.util.List<JsonObject> matching = new java.util.ArrayList<>();
            for (JsonElement element : batches) {
                JsonObject batch = element.getAsJsonObject();
                if (batch.get("name").getAsString().toLowerCase().contains(search)) matching.add(batch);
            }
            for (int i = offset; i < Math.min(matching.size(), offset + CHAT_PAGE); i++) {
                JsonObject option = new JsonObject();
                option.add("id", matching.get(i).get("id"));
                option.add("name", matching.get(i).get("name"));
                batchList.add(option);
            }
            JsonObject batchData = new JsonObject();
            batchData.add("batchesList", batchList);
            batchData.addProperty("hasMore", matching.size() > offset + CHAT_PAGE);
            data.add("batchData", batchData);
        }
        if (type == null || type.equals("2")) {
            JsonObject courseData = new JsonObject();
            courseData.add("coursesList", new JsonArray());
            courseData.addProperty("hasMore", false);
            data.add("courseData", courseData);
        }
        data.add("appDownloads", JsonNull.INSTANCE);
        return data(data);
    }

    /**
     * GET /v2/chat/recipients?conversationId&search&offset&limit&batchIds&userTypeIds: the other
     * users of the org whose name or number contains search, of the kinds and batches picked, each
     * with the one-to-one conversation the signed-in user has with them and whether they are in
     * the conversation given already.
     */
    private Reply chatRecipients(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        Map<String, String> query = query(exchange);
        String search = query.getOrDefault("search", "").toLowerCase();
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        java.util.Set<Integer> types = idSet(query.get("userTypeIds"));
        java.util.Set<Integer> batchIds = idSet(query.get("batchIds"));
        java.util.Set<Integer> inBatches = new java.util.HashSet<>();
        for (JsonElement element : batches) {
            JsonObject batch = element.getAsJsonObject();
            if (!batchIds.contains(batch.get("id").getAsInt())) continue;
            for (JsonElement student : batch.getAsJsonArray("students")) inBatches.add(student.getAsJsonObject().get("userId").getAsInt());
        }
        JsonObject conversation = findConversation(query.get("conversationId"));
        java.util.List<JsonObject> matching = new java.util.ArrayList<>();
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            int id = user.get("id").getAsInt();
            if (id == userId) continue;
            if (!types.isEmpty() && !types.contains(user.get("type").getAsInt())) continue;
            if (!batchIds.isEmpty() && !inBatches.contains(id)) continue;
            if (!(user.get("name").getAsString().toLowerCase().contains(search) || String.valueOf(text(user, "mobile")).contains(search))) continue;
            matching.add(user);
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) {
            JsonObject user = matching.get(i);
            int id = user.get("id").getAsInt();
            JsonObject recipient = new JsonObject();
            recipient.addProperty("userId", id);
            recipient.add("name", user.get("name"));
            recipient.add("imageUrl", user.has("imageUrl") ? user.get("imageUrl") : JsonNull.INSTANCE);
            recipient.add("userType", user.get("type"));
            recipient.addProperty("subName", userTypeName(user.get("type").getAsInt()));
            JsonObject existing = oneToOne(userId, id);
            recipient.add("conversationId", existing == null ? JsonNull.INSTANCE : existing.get("conversationId"));
            recipient.addProperty("isAdded", conversation != null && hasParticipant(conversation, id));
            page.add(recipient);
        }
        JsonObject data = new JsonObject();
        data.add("users", page);
        data.addProperty("total", matching.size());
        data.addProperty("maxRecipients", -1);
        return data(data);
    }

    private JsonObject groupOf(JsonObject body, int userId) {
        JsonObject conversation = conversationOf(body, userId);
        return conversation != null && conversation.get("conversationType").getAsInt() != 1 ? conversation : null;
    }

    /** POST /v2/chat/groups/participants {_conversationId, participantList}: adds the users to the group. */
    private Reply addGroupParticipants(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        JsonObject conversation = groupOf(body, userId);
        if (conversation == null) return error(404, "No such group");
        if (!body.has("participantList")) return error(400, "Pick who to add");
        for (JsonElement id : body.getAsJsonArray("participantList")) {
            if (findUserById(id.getAsInt()) == null) return error(400, "No such user: " + id);
            if (!hasParticipant(conversation, id.getAsInt())) conversation.getAsJsonArray("participants").add(id.getAsInt());
            removeFromArray(conversation, "leftParticipants", id.getAsInt());
        }
        return done("Participants added");
    }

    /**
     * POST /v2/chat/groups/update {_conversationId, and conversationName, removeUserId, or
     * replyUserId with canReply}: renames the group, removes a member, or sets whether one may reply.
     */
    private Reply updateGroup(HttpExchange exchange, JsonObject body) {
        Integer userId = signedInUser(exchange);
        if (userId == null) return unauthorized(true);
        JsonObject conversation = groupOf(body, userId);
        if (conversation == null) return error(404, "No such group");
        if (body.has("conversationName")) {
            String name = text(body, "conversationName");
            if (name == null || name.trim().isEmpty()) return error(400, "Give the group a name");
            conversation.addProperty("conversationName", name.trim());
            return done("Group name updated");
        }
        if (!inArray(conversation, "admins", userId)) return error(403, "Only the group's admins can change its members");
        if (body.has("removeUserId")) {
            int member = body.get("removeUserId").getAsInt();
            if (!hasParticipant(conversation, member)) return error(404, "Not a member");
            removeFromArray(conversation, "participants", member);
            return done("Participant removed");
        }
        if (body.has("replyUserId")) {
            int member = body.get("replyUserId").getAsInt();
            removeFromArray(conversation, "mutedMembers", member);
            if (body.has("canReply") && body.get("canReply").getAsInt() == 0) {
                if (!conversation.has("mutedMembers")) conversation.add("mutedMembers", new JsonArray());
                conversation.getAsJsonArray("mutedMembers").add(member);
            }
            return done("Reply setting saved");
        }
        return error(400, "Nothing to update");
    }

    /**
     * POST /v2/files/signed {fileType, count}: where to upload each of count files: a url of this
     * backend's file store (POST /v2/files, with the session) and the key the file is kept under.
     */
    private Reply signedUploadUrls(HttpExchange exchange, JsonObject body) {
        if (signedInUser(exchange) == null) return unauthorized(true);
        int count = body.has("count") ? body.get("count").getAsInt() : 1;
        if (count < 1) return error(400, "count must be at least 1");
        String type = body.has("fileType") ? body.get("fileType").getAsString() : "doc";
        String host = exchange.getRequestHeaders().getFirst("Host");
        JsonArray urls = new JsonArray();
        for (int i = 0; i < count; i++) {
            String key = type + "-" + UUID.randomUUID();
            JsonObject url = new JsonObject();
            url.addProperty("uploadSignedUrl", "http://" + (host == null ? "127.0.0.1" : host) + "/v2/files?fileName=" + key);
            url.addProperty("key", key);
            urls.add(url);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", urls);
        return new Reply(200, reply);
    }

    // ---- fees

    /** Students' fee records (data.json's "feeRecords"): userId, name, taxType, instalments. */
    private JsonArray feeRecords;
    /** The org's fee settings: tax, EMI offer, reminders (data.json's "feeSettings"). */
    private JsonObject feeSettings;
    private JsonArray feeStructures;
    /** The caretakers of the fees and of the enquiries (type FEES or ENQUIRIES). */
    private JsonArray caretakers;
    /** The fee reminders sent: userFeeId, instalmentId, userId, sentBy. */
    private final JsonArray feeReminders = new JsonArray();
    private int nextFeeId = 9000;
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** The fee records as the backend holds them now. */
    public synchronized JsonArray feeRecords() {
        return feeRecords;
    }

    public synchronized JsonObject feeSettings() {
        return feeSettings;
    }

    public synchronized JsonArray caretakers() {
        return caretakers;
    }

    private boolean isTutor(int userId) {
        JsonObject user = findUserById(userId);
        return user != null && user.get("type").getAsInt() == TUTOR;
    }

    private static int intField(JsonObject object, String key, int fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : fallback;
    }

    /** Now, in the form the app reads the backend's times: ISO in milliseconds, UTC. */
    private static String isoNow() {
        return java.time.format.DateTimeFormatter.ofPattern(ISO).withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now());
    }

    private static long isoTime(String date) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(ISO, java.util.Locale.ENGLISH);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (java.text.ParseException | NullPointerException e) {
            return -1;
        }
    }

    private Reply settingsReply() {
        JsonObject body = new JsonObject();
        body.add("feeSettings", feeSettings.deepCopy());
        return new Reply(200, body);
    }

    /**
     * GET /v2/payments/settings: {"feeSettings"}; PUT {"notifications": {"1","3","7"}} changes the
     * reminders; PUT /v2/payments/settings/ezcredit {"status": 1 or 0} turns EzCred EMI on or off
     * (where the org offers EMI). Changes are a tutor's.
     */
    private Reply feeSettings(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        String method = exchange.getRequestMethod();
        if ("GET".equals(method)) return settingsReply();
        if (!"PUT".equals(method)) return error(405, "Unsupported");
        if (!isTutor(viewer)) return error(403, "Only tutors change the fee settings");
        if (exchange.getRequestURI().getPath().endsWith("/ezcredit")) {
            int status = intField(body, "status", -2);
            if (status != 0 && status != 1) return error(400, "status must be 1 or 0");
            if (intField(feeSettings, "orgEMIAllowed", 0) != 1) return error(403, "The organisation does not offer EMI");
            feeSettings.addProperty("ezEMIAvailable", status);
            return settingsReply();
        }
        if (!body.has("notifications") || !body.get("notifications").isJsonObject()) {
            return error(400, "notifications are required");
        }
        if (body.has("tax") && (body.get("tax").getAsDouble() < 0 || body.get("tax").getAsDouble() > 100)) {
            return error(400, "The tax must be from 0 to 100%");
        }
        JsonObject given = body.getAsJsonObject("notifications");
        JsonObject kept = feeSettings.has("notifications") ? feeSettings.getAsJsonObject("notifications") : new JsonObject();
        for (String days : new String[]{"1", "3", "7"}) {
            int value = intField(given, days, intField(kept, days, 0));
            if (value != 0 && value != 1) return error(400, "Reminder " + days + " must be 1 or 0");
            kept.addProperty(days, value);
        }
        feeSettings.add("notifications", kept);
        if (body.has("tax")) feeSettings.addProperty("tax", body.get("tax").getAsFloat());
        return settingsReply();
    }

    /** An instalment as the payments screens list it (FeeTransaction). */
    private JsonObject transactionJson(JsonObject record, JsonObject instalment, int number) {
        JsonObject transaction = new JsonObject();
        transaction.add("id", instalment.get("id"));
        transaction.add("userFeeId", record.get("id"));
        transaction.add("transactionName", record.get("name"));
        transaction.addProperty("instalmentNumber", number);
        transaction.add("discountedAmount", instalment.get("discountedAmount"));
        transaction.addProperty("taxType", intField(record, "taxType", 0));
        boolean paid = intField(instalment, "isPaid", 0) == 1;
        transaction.addProperty("taxValue", paid && instalment.has("taxValue") ? instalment.get("taxValue").getAsFloat()
                : feeSettings.has("tax") ? feeSettings.get("tax").getAsFloat() : 0f);
        for (String key : new String[]{"dueDate", "receiptDate", "paymentMode", "remarks", "receiptUrl"}) {
            transaction.add(key, instalment.has(key) ? instalment.get(key) : JsonNull.INSTANCE);
        }
        transaction.addProperty("isPaid", paid ? 1 : 0);
        transaction.addProperty("isActive", intField(instalment, "isActive", 1));
        transaction.addProperty("ezEMIActive", intField(instalment, "ezEMIActive", 0));
        JsonObject student = new JsonObject();
        JsonObject user = findUserById(record.get("userId").getAsInt());
        student.add("id", record.get("userId"));
        student.add("name", user == null ? JsonNull.INSTANCE : user.get("name"));
        transaction.add("student", student);
        return transaction;
    }

    /** Whether the viewer may see the fees of the user: a tutor, the user, or the user's parent. */
    private boolean canSeeFees(int viewer, JsonObject user) {
        if (isTutor(viewer) || viewer == user.get("id").getAsInt()) return true;
        return user.has("parentUserIds") && user.getAsJsonArray("parentUserIds").contains(new com.google.gson.JsonPrimitive(viewer));
    }

    /**
     * GET /v2/payments/users/{userId}: the instalments of the user's fee records (a parent's: their
     * children's), unpaid ones due by now, unpaid ones still to come, and paid ones.
     */
    private Reply userPayments(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        JsonObject user = findUserById(intOr(exchange.getRequestURI().getPath().substring("/v2/payments/users/".length()), -1));
        if (user == null) return error(404, "No such user");
        java.util.List<Integer> students = new java.util.ArrayList<>();
        if (user.has("childUserIds")) user.getAsJsonArray("childUserIds").forEach(id -> students.add(id.getAsInt()));
        else students.add(user.get("id").getAsInt());
        JsonArray due = new JsonArray(), upcoming = new JsonArray(), paid = new JsonArray();
        long now = System.currentTimeMillis();
        for (int studentId : students) {
            JsonObject student = findUserById(studentId);
            if (student == null || !canSeeFees(viewer, student) && !canSeeFees(viewer, user)) return error(403, "Not your fees");
            for (JsonElement element : feeRecords) {
                JsonObject record = element.getAsJsonObject();
                if (record.get("userId").getAsInt() != studentId) continue;
                JsonArray instalments = record.getAsJsonArray("instalments");
                for (int i = 0; i < instalments.size(); i++) {
                    JsonObject instalment = instalments.get(i).getAsJsonObject();
                    JsonObject transaction = transactionJson(record, instalment, i + 1);
                    if (intField(instalment, "isPaid", 0) == 1) paid.add(transaction);
                    else if (isoTime(text(instalment, "dueDate")) <= now) due.add(transaction);
                    else upcoming.add(transaction);
                }
            }
        }
        JsonObject instalmentData = new JsonObject();
        instalmentData.add("dueInstalments", due);
        instalmentData.add("upcomingInstalments", upcoming);
        instalmentData.add("paidInstalments", paid);
        JsonObject responseData = new JsonObject();
        responseData.add("instalmentData", instalmentData);
        JsonObject data = new JsonObject();
        data.add("responseData", responseData);
        return data(data);
    }

    /** The fee record holding the instalment of the id, and that instalment: {record, instalment}. */
    private JsonObject[] findInstalment(int id) {
        for (JsonElement element : feeRecords) {
            for (JsonElement instalment : element.getAsJsonObject().getAsJsonArray("instalments")) {
                if (intField(instalment.getAsJsonObject(), "id", -1) == id) {
                    return new JsonObject[]{element.getAsJsonObject(), instalment.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    /**
     * POST /v2/payments/instalments/{id}/payment {"paymentMode", "receiptDate", "remarks"}: a tutor
     * records an offline payment; the instalment is then paid, with the tax of the day. An
     * instalment already paid, inactive, or of no amount is refused.
     */
    private Reply recordPayment(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (!"POST".equals(exchange.getRequestMethod())) return error(405, "Unsupported");
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/payments/instalments/".length()).split("/");
        if (parts.length == 2 && "online".equals(parts[1])) return payOnline(viewer, intOr(parts[0], -1), body);
        if (!isTutor(viewer)) return error(403, "Only tutors record payments");
        if (parts.length != 2 || !"payment".equals(parts[1])) return error(404, "Not found");
        JsonObject[] found = findInstalment(intOr(parts[0], -1));
        if (found == null) return error(404, "No such instalment");
        JsonObject instalment = found[1];
        if (intField(instalment, "isPaid", 0) == 1) return error(400, "This instalment is already paid");
        if (intField(instalment, "isActive", 1) != 1) return error(400, "Make the instalment active first");
        if (!instalment.has("discountedAmount") || instalment.get("discountedAmount").getAsDouble() <= 0) {
            return error(400, "The instalment has no amount to pay");
        }
        String mode = field(body, "paymentMode");
        if (mode == null || mode.isEmpty()) return error(400, "Select the payment mode");
        String receiptDate = field(body, "receiptDate");
        if (isoTime(receiptDate) == -1) return error(400, "Select the receipt date");
        instalment.addProperty("isPaid", 1);
        instalment.addProperty("paymentMode", mode);
        instalment.addProperty("receiptDate", receiptDate);
        instalment.add("remarks", body.has("remarks") ? body.get("remarks") : JsonNull.INSTANCE);
        instalment.addProperty("taxValue", feeSettings.has("tax") ? feeSettings.get("tax").getAsFloat() : 0f);
        instalment.addProperty("recordedBy", viewer);
        return message("Payment recorded");
    }

    /**
     * POST /v2/payments/instalments/{id}/online {"paymentId"}: the gateway's payment of an instalment,
     * reported by its student or their parent; the instalment is then paid online, with the tax of the day.
     */
    private Reply payOnline(int viewer, int instalmentId, JsonObject body) {
        JsonObject[] found = findInstalment(instalmentId);
        if (found == null) return error(404, "No such instalment");
        JsonObject student = findUserById(found[0].get("userId").getAsInt());
        if (isTutor(viewer) || student == null || !canSeeFees(viewer, student)) return error(403, "Not your fees");
        JsonObject instalment = found[1];
        if (intField(instalment, "isPaid", 0) == 1) return error(400, "This instalment is already paid");
        if (intField(instalment, "isActive", 1) != 1) return error(400, "You can pay active instalments only");
        String paymentId = field(body, "paymentId");
        if (paymentId == null || paymentId.isEmpty()) return error(400, "No payment id");
        instalment.addProperty("isPaid", 1);
        instalment.addProperty("paymentMode", "Online");
        instalment.addProperty("paymentId", paymentId);
        instalment.addProperty("receiptDate", isoNow());
        instalment.addProperty("taxValue", feeSettings.has("tax") ? feeSettings.get("tax").getAsFloat() : 0f);
        return message("Payment received");
    }

    /** POST /v2/payments/reminders {"userFeeId", "instalmentId", "userId"}: a tutor reminds a student of an unpaid instalment. */
    private Reply feeReminder(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (!isTutor(viewer)) return error(403, "Only tutors send reminders");
        JsonObject[] found = findInstalment(intField(body, "instalmentId", -1));
        if (found == null) return error(404, "No such instalment");
        if (intField(found[1], "isPaid", 0) == 1) return error(400, "This instalment is already paid");
        JsonObject reminder = body.deepCopy();
        reminder.addProperty("sentBy", viewer);
        feeReminders.add(reminder);
        return message("Reminder sent");
    }

    /**
     * GET /v2/payments/records/{id}: a fee record with its instalments; PUT with the record replaces
     * its unpaid instalments by the ones given (new ones have id -1). Each needs an amount above 0
     * and a due date; paid instalments stay as they are.
     */
    private Reply feeRecord(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v2/payments/records") || path.equals("/v2/payments/records/")) {
            if (!"POST".equals(exchange.getRequestMethod())) return error(405, "Unsupported");
            return createFeeRecord(viewer, body);
        }
        int id = intOr(path.substring("/v2/payments/records/".length()), -1);
        JsonObject record = null;
        for (JsonElement element : feeRecords) {
            if (intField(element.getAsJsonObject(), "id", -2) == id) record = element.getAsJsonObject();
        }
        if (record == null) return error(404, "No such fee record");
        JsonObject student = findUserById(record.get("userId").getAsInt());
        if ("GET".equals(exchange.getRequestMethod())) {
            if (student == null || !canSeeFees(viewer, student)) return error(403, "Not your fees");
            return data(record.deepCopy());
        }
        if (!"PUT".equals(exchange.getRequestMethod())) return error(405, "Unsupported");
        if (!isTutor(viewer)) return error(403, "Only tutors change fee records");
        if (!body.has("instalments") || !body.get("instalments").isJsonArray()) return error(400, "instalments are required");
        JsonArray given = body.getAsJsonArray("instalments");
        JsonArray kept = new JsonArray();
        for (JsonElement element : given) {
            JsonObject instalment = element.getAsJsonObject();
            int instalmentId = intField(instalment, "id", -1);
            JsonObject[] stored = instalmentId == -1 ? null : findInstalment(instalmentId);
            if (stored != null && stored[0] != record) return error(400, "Instalment " + instalmentId + " is not of this record");
            if (stored != null && intField(stored[1], "isPaid", 0) == 1) {
                kept.add(stored[1]);
                continue;
            }
            if (!instalment.has("discountedAmount") || instalment.get("discountedAmount").getAsDouble() <= 0) {
                return error(400, "Each instalment needs an amount above 0");
            }
            if (isoTime(text(instalment, "dueDate")) == -1) return error(400, "Each instalment needs a due date");
            JsonObject saved = stored != null ? stored[1] : new JsonObject();
            if (stored == null) saved.addProperty("id", nextFeeId++);
            saved.add("discountedAmount", instalment.get("discountedAmount"));
            saved.add("dueDate", instalment.get("dueDate"));
            saved.addProperty("isActive", intField(instalment, "isActive", 1));
            saved.addProperty("isPaid", 0);
            saved.add("remarks", instalment.has("remarks") ? instalment.get("remarks") : JsonNull.INSTANCE);
            saved.addProperty("excludeDiscount", instalment.has("excludeDiscount") && instalment.get("excludeDiscount").getAsBoolean());
            kept.add(saved);
        }
        for (JsonElement element : record.getAsJsonArray("instalments")) {
            if (intField(element.getAsJsonObject(), "isPaid", 0) == 1 && !kept.contains(element)) kept.add(element);
        }
        record.add("instalments", kept);
        double total = 0;
        for (JsonElement element : kept) total += element.getAsJsonObject().get("discountedAmount").getAsDouble();
        record.addProperty("discountedAmount", total);
        return data(record.deepCopy());
    }

    /**
     * POST /v2/payments/records {"name", "taxType", "discount", "dateOfJoining", "instalments",
     * "localSelectedStudents": [{"id"}]}: a tutor makes a fee record for each student picked; each
     * instalment needs an amount above 0 and a due date. Answers with the first record made.
     */
    private Reply createFeeRecord(int viewer, JsonObject body) {
        if (!isTutor(viewer)) return error(403, "Only tutors make fee records");
        String name = field(body, "name");
        if (name == null) return error(400, "Enter the fee record's name");
        if (isoTime(text(body, "dateOfJoining")) == -1) return error(400, "Select the joining date");
        if (!body.has("localSelectedStudents") || !body.get("localSelectedStudents").isJsonArray()
                || body.getAsJsonArray("localSelectedStudents").size() == 0) return error(400, "Select the students");
        if (!body.has("instalments") || !body.get("instalments").isJsonArray() || body.getAsJsonArray("instalments").size() == 0) {
            return error(400, "instalments are required");
        }
        for (JsonElement element : body.getAsJsonArray("instalments")) {
            JsonObject instalment = element.getAsJsonObject();
            if (!instalment.has("discountedAmount") || instalment.get("discountedAmount").getAsDouble() <= 0) {
                return error(400, "Each instalment needs an amount above 0");
            }
            if (isoTime(text(instalment, "dueDate")) == -1) return error(400, "Each instalment needs a due date");
        }
        JsonObject first = null;
        for (JsonElement element : body.getAsJsonArray("localSelectedStudents")) {
            JsonObject student = findUserById(intField(element.getAsJsonObject(), "id", -1));
            if (student == null || student.get("type").getAsInt() != STUDENT) return error(400, "No such student");
            JsonObject record = new JsonObject();
            record.addProperty("id", nextFeeId++);
            record.add("userId", student.get("id"));
            record.addProperty("name", name);
            for (String key : new String[]{"taxType", "discount", "dateOfJoining", "ezEMIActive", "gstType", "structureId",
                    "handlingFeePayerType"}) {
                if (body.has(key)) record.add(key, body.get(key));
            }
            JsonArray instalments = new JsonArray();
            double total = 0;
            for (JsonElement given : body.getAsJsonArray("instalments")) {
                JsonObject instalment = new JsonObject();
                instalment.addProperty("id", nextFeeId++);
                instalment.add("discountedAmount", given.getAsJsonObject().get("discountedAmount"));
                instalment.add("dueDate", given.getAsJsonObject().get("dueDate"));
                instalment.addProperty("isActive", intField(given.getAsJsonObject(), "isActive", 1));
                instalment.addProperty("isPaid", 0);
                instalment.addProperty("ezEMIActive", intField(given.getAsJsonObject(), "ezEMIActive", 0));
                total += instalment.get("discountedAmount").getAsDouble();
                instalments.add(instalment);
            }
            record.add("instalments", instalments);
            record.addProperty("discountedAmount", total);
            feeRecords.add(record);
            if (first == null) first = record;
        }
        return data(first.deepCopy());
    }

    /** GET /v2/payments/structures: the fee structures. */
    private Reply feeStructures(HttpExchange exchange, JsonObject body) {
        if (userOf(exchange) == null) return unauthorized(true);
        JsonObject reply = new JsonObject();
        reply.add("data", feeStructures.deepCopy());
        return new Reply(200, reply);
    }

    /**
     * GET /v2/payments/caretakers?type=FEES|ENQUIRIES: the caretakers of that list; POST {"type",
     * "name", "mobile", "isActive"} adds one, with its "id" changes whether its access is on.
     * Tutors only; a number is a caretaker of a list once.
     */
    private Reply caretakers(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (!isTutor(viewer)) return error(403, "Only tutors manage caretakers");
        if ("GET".equals(exchange.getRequestMethod())) {
            String type = query(exchange).getOrDefault("type", "FEES");
            JsonArray list = new JsonArray();
            for (JsonElement element : caretakers) {
                if (type.equals(text(element.getAsJsonObject(), "type"))) list.add(element.deepCopy());
            }
            JsonObject data = new JsonObject();
            data.add("caretakers", list);
            return data(data);
        }
        if (!"POST".equals(exchange.getRequestMethod())) return error(405, "Unsupported");
        int isActive = intField(body, "isActive", 1);
        if (isActive != 0 && isActive != 1) return error(400, "isActive must be 1 or 0");
        if (body.has("id")) {
            for (JsonElement element : caretakers) {
                JsonObject caretaker = element.getAsJsonObject();
                if (intField(caretaker, "id", -1) == body.get("id").getAsInt()) {
                    caretaker.addProperty("isActive", isActive);
                    return message("Caretaker updated");
                }
            }
            return error(404, "No such caretaker");
        }
        String type = field(body, "type"), name = field(body, "name"), mobile = field(body, "mobile");
        if (!"FEES".equals(type) && !"ENQUIRIES".equals(type)) return error(400, "type must be FEES or ENQUIRIES");
        if (name == null || name.isEmpty() || mobile == null || mobile.isEmpty()) return error(400, "Name and mobile are required");
        for (JsonElement element : caretakers) {
            JsonObject caretaker = element.getAsJsonObject();
            if (type.equals(text(caretaker, "type")) && mobile.equals(text(caretaker, "mobile"))) {
                return error(400, "This number is already a caretaker");
            }
        }
        JsonObject caretaker = new JsonObject();
        caretaker.addProperty("id", nextFeeId++);
        caretaker.addProperty("type", type);
        caretaker.addProperty("name", name);
        caretaker.addProperty("mobile", mobile);
        caretaker.addProperty("isActive", isActive);
        caretakers.add(caretaker);
        return message("Caretaker added");
    }

    // ---- coupons (the tutor's coupon codes: list, create, details, courses and students, history)

    /** The org's coupons as stored (data.json's "coupons"). */
    private JsonArray coupons;
    /** The org's courses that a coupon can apply to (data.json's "storeCourses"). */
    private JsonArray storeCourses;

    private static final String[] COUPON_FIELDS = {"name", "couponType", "applicableToAllCourses",
            "applicableToAllStudents", "totalLimit", "userLimit", "visible", "discountType", "creditMode", "amount",
            "maxAmount", "startDateTime", "endDateTime", "minimumCartValueAllowed", "isActive"};

    private JsonObject findCoupon(String code) {
        for (JsonElement element : coupons) {
            if (element.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) return element.getAsJsonObject();
        }
        return null;
    }

    private static long longOf(JsonObject object, String key, long otherwise) {
        String value = text(object, key);
        if (value == null) return otherwise;
        try {
            return (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** ACTIVE, INACTIVE, COMING SOON, EXPIRED or EXHAUSTED, from the coupon's switch, dates and uses. */
    private static String couponStatus(JsonObject coupon) {
        long now = System.currentTimeMillis();
        if (coupon.has("isActive") && !coupon.get("isActive").isJsonNull() && !coupon.get("isActive").getAsBoolean()) return "INACTIVE";
        if (longOf(coupon, "startDateTime", 0) > now) return "COMING SOON";
        long end = longOf(coupon, "endDateTime", -1);
        if (end != -1 && end < now) return "EXPIRED";
        long total = longOf(coupon, "totalLimit", -1);
        if (total != -1 && coupon.getAsJsonArray("uses").size() >= total) return "EXHAUSTED";
        return "ACTIVE";
    }

    private static String statusTitle(String status) {
        return status.charAt(0) + status.substring(1).toLowerCase();
    }

    private static String discountText(JsonObject coupon) {
        long amount = longOf(coupon, "amount", 0);
        return "PERCENTAGE".equals(text(coupon, "discountType")) ? amount + "% OFF" : "₹" + amount + " OFF";
    }

    private static void addHistory(JsonObject coupon, String title, String description) {
        JsonObject entry = new JsonObject();
        entry.addProperty("title", title);
        entry.addProperty("description", description);
        entry.addProperty("createdAt", System.currentTimeMillis());
        coupon.getAsJsonArray("history").add(entry);
    }

    /** A stored filter value "[a,b]" (or "a,b") as its parts. */
    private static java.util.List<String> filterValues(JsonObject filters, String key) {
        java.util.List<String> values = new java.util.ArrayList<>();
        String raw = filters == null ? null : text(filters, key);
        if (raw == null) return values;
        for (String part : raw.replace("[", "").replace("]", "").split(",")) {
            if (!part.trim().isEmpty()) values.add(part.trim());
        }
        return values;
    }

    private static JsonObject parseFilters(String json) {
        if (json == null || json.isEmpty()) return new JsonObject();
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The courses matching a search and the filters (categoryId, priceRange "[min,max]"). */
    private java.util.List<JsonObject> matchingCourses(String search, JsonObject filters) {
        java.util.List<String> categories = filterValues(filters, "categoryId");
        java.util.List<String> range = filterValues(filters, "priceRange");
        java.util.List<JsonObject> found = new java.util.ArrayList<>();
        for (JsonElement element : storeCourses) {
            JsonObject course = element.getAsJsonObject();
            if (search != null && !search.isEmpty() && !course.get("name").getAsString().toLowerCase().contains(search.toLowerCase())) continue;
            if (!categories.isEmpty() && !categories.contains(course.get("categoryId").getAsString())) continue;
            double price = course.get("price").getAsDouble();
            if (range.size() == 2 && (price < Double.parseDouble(range.get(0)) || price > Double.parseDouble(range.get(1)))) continue;
            found.add(course);
        }
        return found;
    }

    private JsonObject couponStudentJson(JsonObject user) {
        JsonObject student = new JsonObject();
        int id = user.get("id").getAsInt();
        student.addProperty("id", id);
        student.addProperty("name", text(user, "name"));
        student.addProperty("mobile", text(user, "mobile"));
        JsonArray batchNames = new JsonArray();
        for (JsonElement element : batches) {
            for (JsonElement member : element.getAsJsonObject().getAsJsonArray("students")) {
                if (member.getAsJsonObject().get("userId").getAsInt() == id) batchNames.add(text(element.getAsJsonObject(), "name"));
            }
        }
        student.add("batches", batchNames);
        JsonArray courseNames = new JsonArray();
        if (user.has("course")) courseNames.add(text(user, "course"));
        student.add("courses", courseNames);
        return student;
    }

    private boolean inBatches(int userId, java.util.List<String> batchIds) {
        for (JsonElement element : batches) {
            JsonObject batch = element.getAsJsonObject();
            if (!batchIds.contains(batch.get("id").getAsString())) continue;
            for (JsonElement member : batch.getAsJsonArray("students")) {
                if (member.getAsJsonObject().get("userId").getAsInt() == userId) return true;
            }
        }
        return false;
    }

    /** The students (users of type 2) matching a search and the filters (batchId "[id,...]"). */
    private java.util.List<JsonObject> matchingStudents(String search, JsonObject filters) {
        java.util.List<String> batchIds = filterValues(filters, "batchId");
        if (filters != null && filters.has("batches")) {
            for (JsonElement id : filters.getAsJsonArray("batches")) batchIds.add(id.getAsString());
        }
        java.util.List<JsonObject> found = new java.util.ArrayList<>();
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("type").getAsInt() != STUDENT) continue;
            if (search != null && !search.isEmpty() && !text(user, "name").toLowerCase().contains(search.toLowerCase())) continue;
            if (!batchIds.isEmpty() && !inBatches(user.get("id").getAsInt(), batchIds)) continue;
            found.add(user);
        }
        return found;
    }

    /**
     * Replays a screen's log of picks ({event, data}: SEARCH, FILTER, CHECK, UNCHECK, SELECT_ALL,
     * DESELECT_ALL, SUBMIT) to the ids picked: select-all takes every item that the search and
     * filters of that moment show.
     */
    private JsonArray replayPicks(JsonArray events, boolean courses) {
        java.util.LinkedHashSet<String> picked = new java.util.LinkedHashSet<>();
        String search = null;
        JsonObject filters = new JsonObject();
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject();
            String name = text(event, "event");
            String value = text(event, "data");
            if ("SEARCH".equals(name)) search = value;
            else if ("FILTER".equals(name)) filters = parseFilters(value);
            else if ("CHECK".equals(name)) picked.add(value);
            else if ("UNCHECK".equals(name)) picked.remove(value);
            else if ("DESELECT_ALL".equals(name)) picked.clear();
            else if ("SELECT_ALL".equals(name)) {
                for (JsonObject item : courses ? matchingCourses(search, filters) : matchingStudents(search, filters)) {
                    picked.add(item.get("id").getAsString());
                }
            }
        }
        JsonArray ids = new JsonArray();
        for (String id : picked) ids.add(Integer.parseInt(id));
        return ids;
    }

    private JsonObject couponCourseList(JsonObject coupon) {
        JsonArray list = new JsonArray();
        boolean all = !coupon.has("applicableToAllCourses") || coupon.get("applicableToAllCourses").isJsonNull()
                || coupon.get("applicableToAllCourses").getAsBoolean();
        for (JsonElement element : storeCourses) {
            JsonObject course = element.getAsJsonObject();
            if (all || coupon.getAsJsonArray("courseIds").contains(course.get("id"))) list.add(course.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("courses", list);
        return data;
    }

    private JsonObject couponStudentList(JsonObject coupon) {
        JsonArray list = new JsonArray();
        for (JsonElement id : coupon.getAsJsonArray("studentIds")) {
            JsonObject user = findUserById(id.getAsInt());
            if (user != null) list.add(couponStudentJson(user));
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalCount", list.size());
        data.add("students", list);
        return data;
    }

    private JsonObject couponDetails(JsonObject coupon) {
        String status = couponStatus(coupon);
        boolean isPrivate = "PRIVATE".equals(text(coupon, "couponType"));
        boolean allCourses = couponCourseList(coupon).getAsJsonArray("courses").size() == storeCourses.size()
                && (!coupon.has("applicableToAllCourses") || coupon.get("applicableToAllCourses").getAsBoolean());
        long userLimit = longOf(coupon, "userLimit", -1);
        long totalLimit = longOf(coupon, "totalLimit", -1);
        JsonObject data = new JsonObject();
        data.addProperty("name", text(coupon, "name"));
        data.addProperty("code", text(coupon, "code"));
        data.addProperty("amount", longOf(coupon, "amount", 0));
        data.addProperty("couponValue", discountText(coupon));
        data.addProperty("minOrderValue", "On orders of ₹" + longOf(coupon, "minimumCartValueAllowed", 1) + " or more");
        data.addProperty("label", text(coupon, "code") + " · " + text(coupon, "name"));
        JsonObject visibility = new JsonObject();
        visibility.addProperty("title", isPrivate ? "Private" : "Public");
        visibility.addProperty("color", isPrivate ? "#7B1FA2" : "#1E5AA8");
        visibility.addProperty("type", isPrivate ? "Private" : "Public");
        data.add("visibility", visibility);
        JsonObject statusInfo = new JsonObject();
        statusInfo.addProperty("title", statusTitle(status));
        statusInfo.addProperty("status", status);
        statusInfo.addProperty("bgColor", "ACTIVE".equals(status) ? "#52B062" : "#9E9E9E");
        data.add("statusInfo", statusInfo);
        JsonObject selection = new JsonObject();
        selection.addProperty("countText", "Applies to");
        selection.addProperty("count", allCourses ? "All courses"
                : coupon.getAsJsonArray("courseIds").size() + " courses");
        data.add("courseSelectionType", selection);
        data.addProperty("expiryDate", String.valueOf(longOf(coupon, "startDateTime", 0)));
        data.addProperty("usageLimit", String.valueOf(longOf(coupon, "endDateTime", -1)));
        JsonArray attributes = new JsonArray();
        String[][] pairs = {
                {"Usage per student", userLimit == -1 ? "No limit" : String.valueOf(userLimit)},
                {"Usage till date", String.valueOf(coupon.getAsJsonArray("uses").size())},
                {"Courses", allCourses ? "All" : String.valueOf(coupon.getAsJsonArray("courseIds").size())},
                {"Minimum order value", String.valueOf(longOf(coupon, "minimumCartValueAllowed", 1))},
                {"Coupon usage limit", totalLimit == -1 ? "No limit" : String.valueOf(totalLimit)},
                {"Usage per student limit", userLimit == -1 ? "No limit" : String.valueOf(userLimit)}};
        for (String[] pair : pairs) {
            JsonObject attribute = new JsonObject();
            attribute.addProperty("key", pair[0]);
            attribute.addProperty("value", pair[1]);
            attributes.add(attribute);
        }
        data.add("attributes", attributes);
        return data;
    }

    private static JsonObject storedCoupon(JsonObject coupon) {
        JsonObject copy = new JsonObject();
        copy.addProperty("code", text(coupon, "code"));
        for (String key : COUPON_FIELDS) {
            if (coupon.has(key)) copy.add(key, coupon.get(key));
        }
        return copy;
    }

    /** Checks a coupon's fields as sent: null when they are fine, else what is wrong. */
    private static String couponProblem(JsonObject body) {
        String name = text(body, "name");
        if (name == null || name.trim().length() < 3) return "The offer name should be at least 3 characters";
        long amount = longOf(body, "amount", 0);
        if (amount <= 0) return "The discount should be greater than 0";
        if ("PERCENTAGE".equals(text(body, "discountType")) && amount > 100) return "A percentage is at most 100";
        return null;
    }

    private Reply coupons(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (findUserById(viewer).get("type").getAsInt() != TUTOR) return error(403, "Only tutors manage coupons");
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/coupons".length()).split("/");
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange);
        if (parts.length <= 1) {
            if ("POST".equals(method)) return createCoupon(viewer, body);
            String search = query.get("search");
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonElement element : coupons) {
                JsonObject coupon = element.getAsJsonObject();
                if (search != null && !search.isEmpty()
                        && !(text(coupon, "code") + " " + text(coupon, "name")).toLowerCase().contains(search.toLowerCase())) continue;
                found.add(coupon);
            }
            found.sort((x, y) -> Long.compare(longOf(y, "createdAt", 0), longOf(x, "createdAt", 0)));
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
                JsonObject coupon = found.get(i);
                JsonObject row = new JsonObject();
                row.addProperty("name", text(coupon, "name"));
                JsonObject code = new JsonObject();
                code.addProperty("code", text(coupon, "code"));
                row.add("couponCode", code);
                row.addProperty("isEditable", coupon.get("createdBy").getAsInt() == viewer ? 1 : 0);
                String status = couponStatus(coupon);
                JsonObject statusObject = new JsonObject();
                statusObject.addProperty("status", status);
                statusObject.addProperty("title", statusTitle(status));
                row.add("status", statusObject);
                JsonObject type = new JsonObject();
                type.addProperty("type", "PRIVATE".equals(text(coupon, "couponType")) ? "Private" : "Public");
                row.add("type", type);
                row.addProperty("discountText", discountText(coupon));
                page.add(row);
            }
            JsonObject data = new JsonObject();
            data.addProperty("count", found.size());
            data.add("coupons", page);
            return data(data);
        }
        if (parts.length == 2 && "availability".equals(parts[1])) {
            String code = query.getOrDefault("code", "");
            JsonObject data = new JsonObject();
            data.addProperty("isAvailable", code.matches("[A-Za-z0-9]{5,}") && findCoupon(code) == null);
            Reply reply = data(data);
            reply.body.addProperty("message", data.get("isAvailable").getAsBoolean() ? "Available" : "Not available");
            return reply;
        }
        if (parts.length == 2 && "courses".equals(parts[1])) {
            java.util.List<JsonObject> found = matchingCourses(query.get("search"), parseFilters(query.get("filters")));
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(found.size(), offset + 20); i++) page.add(found.get(i).deepCopy());
            JsonObject data = new JsonObject();
            data.add("courses", page);
            return data(data);
        }
        if (parts.length == 2 && "students".equals(parts[1])) {
            java.util.List<JsonObject> found = matchingStudents(query.get("search"), parseFilters(query.get("filters")));
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(found.size(), offset + 20); i++) page.add(couponStudentJson(found.get(i)));
            JsonObject data = new JsonObject();
            data.addProperty("totalCount", found.size());
            data.add("students", page);
            return data(data);
        }
        if (parts.length == 2 && "filters".equals(parts[1])) {
            JsonArray filters = new JsonArray();
            if ("STUDENTS".equals(query.get("type"))) {
                filters.add(listFilter("batchId", "BATCHES", batches));
            } else {
                filters.add(listFilter("categoryId", "CATEGORY", categories));
                double max = 0;
                for (JsonElement course : storeCourses) max = Math.max(max, course.getAsJsonObject().get("price").getAsDouble());
                JsonObject range = new JsonObject();
                range.addProperty("key", "priceRange");
                range.addProperty("name", "PRICE RANGE");
                range.addProperty("type", "range");
                range.addProperty("minValue", 0);
                range.addProperty("maxValue", (int) max);
                JsonArray values = new JsonArray();
                JsonObject value = new JsonObject();
                value.addProperty("name", "0," + (int) max);
                values.add(value);
                range.add("values", values);
                filters.add(range);
            }
            JsonObject data = new JsonObject();
            data.add("filters", filters);
            return data(data);
        }
        JsonObject coupon = findCoupon(parts[1]);
        if (coupon == null) return error(404, "No such coupon");
        boolean mine = coupon.get("createdBy").getAsInt() == viewer;
        String action = parts.length > 2 ? parts[2] : "";
        if ("GET".equals(method)) {
            JsonObject data = new JsonObject();
            switch (action) {
                case "": data.add("coupon", storedCoupon(coupon)); return data(data);
                case "details": return data(couponDetails(coupon));
                case "courses": return data(couponCourseList(coupon));
                case "students": return data(couponStudentList(coupon));
                case "history":
                case "usage": {
                    java.util.List<JsonObject> entries = new java.util.ArrayList<>();
                    if ("history".equals(action)) {
                        for (JsonElement entry : coupon.getAsJsonArray("history")) entries.add(entry.getAsJsonObject().deepCopy());
                    }
                    java.util.Set<Integer> students = new java.util.HashSet<>();
                    for (JsonElement element : coupon.getAsJsonArray("uses")) {
                        JsonObject use = element.getAsJsonObject();
                        students.add(use.get("userId").getAsInt());
                        JsonObject entry = new JsonObject();
                        JsonObject user = findUserById(use.get("userId").getAsInt());
                        entry.addProperty("title", "Used by " + (user == null ? "a student" : text(user, "name")));
                        entry.addProperty("description", "Order of ₹" + longOf(use, "orderAmount", 0) + ", ₹"
                                + longOf(use, "discount", 0) + " off");
                        entry.addProperty("createdAt", longOf(use, "usedAt", 0));
                        entries.add(entry);
                    }
                    entries.sort((x, y) -> Long.compare(longOf(y, "createdAt", 0), longOf(x, "createdAt", 0)));
                    JsonArray list = new JsonArray();
                    entries.forEach(list::add);
                    int uses = coupon.getAsJsonArray("uses").size();
                    data.addProperty("summary", "Used " + uses + (uses == 1 ? " time" : " times") + " by "
                            + students.size() + (students.size() == 1 ? " student" : " students"));
                    data.add("historyList", list);
                    return data(data);
                }
                default: return error(404, "Unsupported");
            }
        }
        if (!mine) return error(403, "Only the tutor who created a coupon changes it");
        JsonObject result = new JsonObject();
        if ("DELETE".equals(method) && action.isEmpty()) {
            if ("ACTIVE".equals(couponStatus(coupon))) return error(400, "Make the coupon inactive before deleting it");
            coupons.remove(coupon);
            result.addProperty("success", true);
            result.addProperty("isDeleted", true);
            return data(result);
        }
        if (!"PUT".equals(method)) return error(405, "Unsupported");
        switch (action) {
            case "": {
                String problem = couponProblem(body);
                if (problem != null) return error(400, problem);
                for (String key : COUPON_FIELDS) {
                    if (body.has(key) && !body.get(key).isJsonNull() && !"couponType".equals(key)) coupon.add(key, body.get(key));
                }
                applyPicks(coupon, body, false);
                addHistory(coupon, "Edited", "The coupon was edited");
                JsonObject data = new JsonObject();
                data.add("coupon", storedCoupon(coupon));
                return data(data);
            }
            case "status": {
                boolean active = body.has("isActive") && body.get("isActive").getAsBoolean();
                coupon.addProperty("isActive", active);
                addHistory(coupon, active ? "Made active" : "Made inactive", "The coupon's status was changed");
                result.addProperty("success", true);
                result.addProperty("result", couponStatus(coupon));
                result.addProperty("isActive", active);
                return data(result);
            }
            case "limits": {
                for (String key : new String[]{"totalLimit", "userLimit", "minimumCartValueAllowed"}) {
                    if (body.has(key)) coupon.add(key, body.get(key));
                }
                addHistory(coupon, "Limits changed", "The coupon's limits were changed");
                result.addProperty("success", true);
                result.addProperty("isActive", !"INACTIVE".equals(couponStatus(coupon)));
                return data(result);
            }
            case "courses":
            case "students": {
                applyPicks(coupon, body, "courses".equals(action));
                addHistory(coupon, "Edited", "The coupon's " + action + " were changed");
                JsonObject data = new JsonObject();
                data.add("coupon", storedCoupon(coupon));
                return data(data);
            }
            default: return error(404, "Unsupported");
        }
    }

    private static JsonObject listFilter(String key, String name, JsonArray items) {
        JsonObject filter = new JsonObject();
        filter.addProperty("key", key);
        filter.addProperty("name", name);
        filter.addProperty("type", "list");
        JsonArray values = new JsonArray();
        for (JsonElement element : items) {
            JsonObject value = new JsonObject();
            value.addProperty("id", element.getAsJsonObject().get("id").getAsString());
            value.addProperty("name", text(element.getAsJsonObject(), "name"));
            values.add(value);
        }
        filter.add("values", values);
        return filter;
    }

    /**
     * The course and student picks of a save, replayed from the screens' logs where sent: courses
     * when the coupon is for specific courses (or forced, when only its courses are replaced),
     * students when it is private.
     */
    private void applyPicks(JsonObject coupon, JsonObject body, boolean forceCourses) {
        if (forceCourses) coupon.addProperty("applicableToAllCourses", false);
        boolean specificCourses = coupon.has("applicableToAllCourses") && !coupon.get("applicableToAllCourses").getAsBoolean();
        if (specificCourses && body.has("appliedFiltersCourses") && body.get("appliedFiltersCourses").isJsonArray()) {
            coupon.add("courseIds", replayPicks(body.getAsJsonArray("appliedFiltersCourses"), true));
        }
        if (body.has("appliedFiltersUsers") && body.get("appliedFiltersUsers").isJsonArray()) {
            coupon.add("studentIds", replayPicks(body.getAsJsonArray("appliedFiltersUsers"), false));
        }
    }

    private Reply createCoupon(int viewer, JsonObject body) {
        String code = text(body, "code");
        if (code == null || !code.matches("[A-Za-z0-9]{5,}")) {
            return error(400, "A coupon code has at least 5 letters or digits");
        }
        if (findCoupon(code) != null) return error(409, "This coupon code is already taken");
        String problem = couponProblem(body);
        if (problem != null) return error(400, problem);
        JsonObject coupon = new JsonObject();
        coupon.addProperty("code", code.toUpperCase());
        for (String key : COUPON_FIELDS) {
            if (body.has(key) && !body.get(key).isJsonNull()) coupon.add(key, body.get(key));
        }
        coupon.addProperty("createdBy", viewer);
        coupon.addProperty("createdAt", System.currentTimeMillis());
        coupon.add("courseIds", new JsonArray());
        coupon.add("studentIds", new JsonArray());
        coupon.add("uses", new JsonArray());
        coupon.add("history", new JsonArray());
        if (!coupon.has("applicableToAllCourses")) coupon.addProperty("applicableToAllCourses", true);
        applyPicks(coupon, body, false);
        addHistory(coupon, "Created", "The coupon was created");
        coupons.add(coupon);
        JsonObject data = new JsonObject();
        data.add("coupon", storedCoupon(coupon));
        return data(data);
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

    // ---- recharge and pay

    /** The organisation's SMS credits (data.json's "smsCredits", "history" the recharges made). */
    private JsonObject smsCredits;
    /** The organisation's live-class hours (data.json's "liveCredits"). */
    private JsonObject liveCredits;
    /** The gateway payment ids already credited: a payment is credited once. */
    private final java.util.Set<String> creditedPayments = new java.util.HashSet<>();

    /** {"data": {"smsLeft", "minimumSMS", "perSmsCost", "tax", "averageSmsConsumed", "text", "creditsHistory"}}. */
    private Reply smsCredits(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (findUserById(viewer).get("type").getAsInt() != TUTOR) return error(403, "Only tutors recharge");
        JsonObject data = smsCredits.deepCopy();
        data.remove("history");
        data.add("creditsHistory", smsCredits.has("history") ? smsCredits.get("history").deepCopy() : new JsonArray());
        return data(data);
    }

    /** Credits a paid SMS recharge {"paymentId", "amount", "count"}: the app sends it only on the gateway's success. */
    private Reply smsRecharge(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (findUserById(viewer).get("type").getAsInt() != TUTOR) return error(403, "Only tutors recharge");
        Reply refused = recordPayment(body, smsCredits.has("minimumSMS") ? smsCredits.get("minimumSMS").getAsLong() : 1);
        if (refused != null) return refused;
        long count = body.get("count").getAsLong();
        smsCredits.addProperty("smsLeft", (smsCredits.has("smsLeft") ? smsCredits.get("smsLeft").getAsLong() : 0) + count);
        if (!smsCredits.has("history")) smsCredits.add("history", new JsonArray());
        JsonObject entry = new JsonObject();
        entry.addProperty("action", "Recharge");
        entry.addProperty("amount", count);
        entry.addProperty("createdAt", isoNow());
        entry.addProperty("type", "credit");
        entry.addProperty("paymentId", body.get("paymentId").getAsString());
        entry.addProperty("paid", body.get("amount").getAsLong());
        smsCredits.getAsJsonArray("history").add(entry);
        return message("SMS recharged");
    }

    /** {"data": {"durationLeft", "minimumLive", "perLiveCost", "tax", "negativeCredits", "text"}}. */
    private Reply liveCredits(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (findUserById(viewer).get("type").getAsInt() != TUTOR) return error(403, "Only tutors recharge");
        return data(liveCredits.deepCopy());
    }

    /** Credits paid live-class hours {"paymentId", "amount", "count"}. */
    private Reply liveRecharge(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (findUserById(viewer).get("type").getAsInt() != TUTOR) return error(403, "Only tutors recharge");
        Reply refused = recordPayment(body, 1);
        if (refused != null) return refused;
        long left = liveCredits.has("durationLeft") ? Long.parseLong(liveCredits.get("durationLeft").getAsString()) : 0;
        liveCredits.addProperty("durationLeft", String.valueOf(left + body.get("count").getAsLong()));
        return message("Live class hours recharged");
    }

    /** Marks the payment id as credited; a reply when the recharge is refused, else null. */
    private Reply recordPayment(JsonObject body, long minimum) {
        if (body == null || !body.has("paymentId") || body.get("paymentId").getAsString().isEmpty()) return error(400, "No payment");
        if (!body.has("count") || body.get("count").getAsLong() < minimum) return error(400, "The minimum recharge is " + minimum);
        if (!body.has("amount") || body.get("amount").getAsLong() <= 0) return error(400, "No amount paid");
        if (!creditedPayments.add(body.get("paymentId").getAsString())) return error(409, "This payment is already credited");
        return null;
    }

    // ---- common recharge

    /** The organisation's email credits (data.json's "emailCredits": "emailLeft" and the SMS credits' price fields). */
    private JsonObject emailCredits;
    /** The organisation's wallet (data.json's "wallet": "availableCredits", in whole currency units). */
    private JsonObject wallet;
    /** The wallet top-up orders by id: {"orderId", "amount" (smallest unit), "status"}. */
    private final Map<String, JsonObject> walletOrders = new java.util.LinkedHashMap<>();

    private Reply tutorOnly(HttpExchange exchange) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (findUserById(viewer).get("type").getAsInt() != TUTOR) return error(403, "Only tutors recharge");
        return null;
    }

    private static long longOf(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? Long.parseLong(object.get(key).getAsString()) : 0;
    }

    /** {"data": {"smsCount", "emailCount", "liveCreditCount"}}: what the organisation has left now. */
    private Reply rechargeHeader(HttpExchange exchange, JsonObject body) {
        Reply refused = tutorOnly(exchange);
        if (refused != null) return refused;
        JsonObject data = new JsonObject();
        data.addProperty("smsCount", longOf(smsCredits, "smsLeft"));
        data.addProperty("emailCount", longOf(emailCredits, "emailLeft"));
        data.addProperty("liveCreditCount", longOf(liveCredits, "durationLeft"));
        return data(data);
    }

    private Reply emailCredits(HttpExchange exchange, JsonObject body) {
        Reply refused = tutorOnly(exchange);
        return refused != null ? refused : data(emailCredits.deepCopy());
    }

    /** Credits a paid email recharge {"paymentId", "amount", "count"}: the app sends it only on the gateway's success. */
    private Reply emailRecharge(HttpExchange exchange, JsonObject body) {
        Reply refused = tutorOnly(exchange);
        if (refused == null) refused = recordPayment(body, emailCredits.has("minimumSMS") ? emailCredits.get("minimumSMS").getAsLong() : 1);
        if (refused != null) return refused;
        emailCredits.addProperty("emailLeft", longOf(emailCredits, "emailLeft") + body.get("count").getAsLong());
        return message("Emails recharged");
    }

    /**
     * GET /v2/wallet: {"availableCredits"}; POST /v2/wallet/orders {"amount"}: a top-up order to pay through the
     * gateway (pending until the gateway confirms it, which it cannot here); GET /v2/wallet/orders/{id}: its status;
     * POST /v2/wallet/pay {"amount" (smallest unit), "count", "rechargeTypeId" (1 SMS, 3 email, 5 live)}.
     */
    private Reply wallet(HttpExchange exchange, JsonObject body) {
        Reply refused = tutorOnly(exchange);
        if (refused != null) return refused;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        double balance = wallet.has("availableCredits") ? wallet.get("availableCredits").getAsDouble() : 0;
        if ("GET".equals(method) && path.equals("/v2/wallet")) {
            JsonObject data = new JsonObject();
            data.addProperty("availableCredits", balance);
            return data(data);
        }
        if ("POST".equals(method) && path.equals("/v2/wallet/orders")) {
            if (!body.has("amount") || body.get("amount").getAsDouble() <= 0) return error(400, "No amount to add");
            JsonObject order = new JsonObject();
            order.addProperty("orderId", "order_" + (walletOrders.size() + 1));
            order.addProperty("amount", Math.round(body.get("amount").getAsDouble() * 100));
            order.addProperty("status", "pending");
            walletOrders.put(order.get("orderId").getAsString(), order);
            return data(order.deepCopy());
        }
        if ("GET".equals(method) && path.startsWith("/v2/wallet/orders/")) {
            JsonObject order = walletOrders.get(path.substring("/v2/wallet/orders/".length()));
            if (order == null) return error(404, "No such order");
            JsonObject data = new JsonObject();
            data.add("status", order.get("status"));
            return data(data);
        }
        if ("POST".equals(method) && path.equals("/v2/wallet/pay")) {
            long amount = body.has("amount") ? body.get("amount").getAsLong() : 0;
            long count = body.has("count") ? body.get("count").getAsLong() : 0;
            if (amount <= 0 || count <= 0) return error(400, "Nothing to pay");
            if (amount > Math.round(balance * 100)) return error(400, "Not enough in the wallet");
            int type = body.has("rechargeTypeId") ? body.get("rechargeTypeId").getAsInt() : 1;
            if (type == 3) emailCredits.addProperty("emailLeft", longOf(emailCredits, "emailLeft") + count);
            else if (type == 5) liveCredits.addProperty("durationLeft", String.valueOf(longOf(liveCredits, "durationLeft") + count));
            else smsCredits.addProperty("smsLeft", longOf(smsCredits, "smsLeft") + count);
            wallet.addProperty("availableCredits", balance - amount / 100.0);
            return message("Paid from the wallet");
        }
        return error(404, "Not found: " + method + " " + path);
    }

    // ---- enquiries

    /** The tutors' enquiries (data.json's "enquiries"), each with its "activities" and "history". */
    private JsonArray enquiries;

    /** The enquiries as the backend keeps them now. */
    public synchronized JsonArray enquiries() {
        return enquiries.deepCopy();
    }

    /**
     * /v2/enquiries/{id}: GET the enquiry, PUT {"name", "mobile", "subject", "source", "notes"}
     * changes it, DELETE removes it. .../activities: GET {"batchData", "enquiryActivities"}, POST
     * {"id"?, "type", "time"} adds an activity (or changes the one with the id);
     * .../activities/{activityId}/status: PUT {"status": "done" | "missed"}. .../status: PUT
     * {"status"}. .../students: POST {"name", "mobile", "batchIds"} adds the enquirer as a student to
     * the tutor's batches. .../history: GET the entries, newest first. Only a tutor reaches the
     * enquiries of their own, or of the tutor given as "tutorId" (query or body).
     */
    private Reply enquiries(HttpExchange exchange, JsonObject body) {
        JsonObject user = signedInAccount(exchange);
        if (user == null) return unauthorized(true);
        if (user.get("type").getAsInt() != TUTOR) return error(403, "Only tutors see enquiries");
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/enquiries/".length()).split("/");
        String given = query(exchange).get("tutorId");
        if (given == null && body.has("tutorId")) given = body.get("tutorId").getAsString();
        int tutorId = given != null ? intOr(given, -1) : user.get("tutorId").getAsInt();
        // POST /v2/enquiries/sms {"messageText", "mobile", "enquiryId"}: the SMS to the enquirer, kept in its history.
        boolean sms = parts[0].equals("sms") && exchange.getRequestMethod().equals("POST");
        if (sms && (text(body, "messageText") == null || text(body, "messageText").trim().isEmpty())) return error(400, "Type a message");
        String enquiryId = sms ? String.valueOf(intField(body, "enquiryId", -1)) : parts[0];
        JsonObject enquiry = null;
        for (JsonElement element : enquiries) {
            JsonObject item = element.getAsJsonObject();
            if (item.get("id").getAsInt() == intOr(enquiryId, -1) && item.get("tutorId").getAsInt() == tutorId) enquiry = item;
        }
        if (sms && enquiry != null) {
            addEnquiryHistory(enquiry, user, "SMS sent", text(body, "messageText"), EVENT_TIME.format(java.time.LocalDateTime.now()));
            return message("SMS sent");
        }
        if (enquiry == null) return error(404, "No enquiry with the id " + parts[0]);
        String method = exchange.getRequestMethod();
        String now = EVENT_TIME.format(java.time.LocalDateTime.now());
        if (parts.length == 1 && method.equals("GET")) {
            return data(enquiryJson(enquiry));
        }
        if (parts.length == 1 && method.equals("PUT")) {
            String name = text(body, "name");
            if (name == null || name.trim().isEmpty()) return error(400, "Enter the enquirer's name");
            for (String key : new String[]{"name", "mobile", "subject", "source", "notes"}) {
                if (body.has(key)) enquiry.add(key, body.get(key));
            }
            enquiry.addProperty("modifiedAt", now);
            addEnquiryHistory(enquiry, user, "Details edited", "Name: " + name.trim(), now);
            return data(enquiryJson(enquiry));
        }
        if (parts.length == 1 && method.equals("DELETE")) {
            enquiries.remove(enquiry);
            return message("Enquiry deleted");
        }
        JsonArray activities = enquiry.getAsJsonArray("activities");
        if (parts.length == 2 && parts[1].equals("activities") && method.equals("GET")) {
            JsonObject data = new JsonObject();
            data.add("batchData", enquiry.has("batchData") ? enquiry.get("batchData") : JsonNull.INSTANCE);
            data.add("enquiryActivities", activities.deepCopy());
            return data(data);
        }
        if (parts.length == 2 && parts[1].equals("activities") && method.equals("POST")) {
            String type = text(body, "type");
            String time = text(body, "time");
            if (!java.util.Arrays.asList("call", "demo", "counselling").contains(type)) return error(400, "Choose a call, demo or counselling");
            if (time == null) return error(400, "Pick a date and time");
            JsonObject activity = null;
            int nextId = 1;
            for (JsonElement element : activities) {
                JsonObject item = element.getAsJsonObject();
                nextId = Math.max(nextId, item.get("id").getAsInt() + 1);
                if (body.has("id") && item.get("id").getAsInt() == body.get("id").getAsInt()) activity = item;
            }
            if (activity == null) {
                if (body.has("id")) return error(404, "No activity with the id " + body.get("id"));
                activity = new JsonObject();
                activity.addProperty("id", nextId);
                activity.addProperty("enquiryId", enquiry.get("id").getAsInt());
                activity.addProperty("status", "pending");
                activity.addProperty("createdBy", user.get("tutorId").getAsInt());
                activity.addProperty("createdAt", now);
                activities.add(activity);
            }
            activity.addProperty("type", type);
            activity.addProperty("time", time);
            addEnquiryHistory(enquiry, user, "Activity added", type + " at " + time, now);
            return message("Activity saved");
        }
        if (parts.length == 4 && parts[1].equals("activities") && parts[3].equals("status") && method.equals("PUT")) {
            String status = text(body, "status");
            if (!"done".equals(status) && !"missed".equals(status)) return error(400, "Mark it done or missed");
            for (JsonElement element : activities) {
                JsonObject item = element.getAsJsonObject();
                if (item.get("id").getAsInt() != intOr(parts[2], -1)) continue;
                item.addProperty("status", status);
                addEnquiryHistory(enquiry, user, "Activity " + status, item.get("type").getAsString() + " at " + item.get("time").getAsString(), now);
                return message("Activity marked " + status);
            }
            return error(404, "No activity with the id " + parts[2]);
        }
        if (parts.length == 2 && parts[1].equals("status") && method.equals("PUT")) {
            String status = text(body, "status");
            if (!java.util.Arrays.asList("high", "medium", "low", "converted", "lost", "open").contains(status)) return error(400, "No such status");
            enquiry.addProperty("status", status);
            addEnquiryHistory(enquiry, user, "Status changed", "Status: " + status, now);
            return message("Status changed");
        }
        if (parts.length == 2 && parts[1].equals("students") && method.equals("POST")) {
            String name = text(body, "name");
            String mobile = text(body, "mobile");
            if (name == null || mobile == null) return error(400, "The enquiry needs a name and a mobile number");
            JsonArray batchIds = body.has("batchIds") ? body.getAsJsonArray("batchIds") : new JsonArray();
            if (batchIds.size() == 0) return error(400, "Pick a batch");
            java.util.List<JsonObject> picked = new java.util.ArrayList<>();
            for (JsonElement id : batchIds) {
                JsonObject batch = null;
                for (JsonElement element : batches) {
                    if (element.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) batch = element.getAsJsonObject();
                }
                if (batch == null || batch.get("ownerUserId").getAsInt() != user.get("id").getAsInt()) return error(404, "No batch with the id " + id);
                picked.add(batch);
            }
            JsonObject student = null;
            int userId = 0;
            for (JsonElement element : users) {
                JsonObject item = element.getAsJsonObject();
                userId = Math.max(userId, item.get("id").getAsInt());
                if (mobile.equals(text(item, "mobile")) && item.get("type").getAsInt() == STUDENT) student = item;
            }
            if (student == null) {
                student = new JsonObject();
                student.addProperty("id", userId + 1);
                student.addProperty("name", name);
                student.addProperty("mobile", mobile);
                student.addProperty("type", STUDENT);
                student.addProperty("studentId", (userId + 1) * 10 + 1);
                student.add("parentUserIds", new JsonArray());
                users.add(student);
            }
            java.util.List<String> names = new java.util.ArrayList<>();
            for (JsonObject batch : picked) {
                if (batchStudent(batch, student.get("id").getAsInt()) == null) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("userId", student.get("id").getAsInt());
                    entry.addProperty("isStudentActive", 1);
                    batch.getAsJsonArray("students").add(entry);
                }
                names.add(batch.get("name").getAsString());
            }
            enquiry.addProperty("batchData", String.join(", ", names));
            addEnquiryHistory(enquiry, user, "Added as a student", String.join(", ", names), now);
            return message("Student added");
        }
        if (parts.length == 2 && parts[1].equals("history") && method.equals("GET")) {
            JsonObject reply = new JsonObject();
            reply.add("data", enquiry.getAsJsonArray("history").deepCopy());
            return new Reply(200, reply);
        }
        return error(404, "Not found: " + method + " " + exchange.getRequestURI().getPath());
    }

    /** The enquiry as the app reads it: without its activities and history. */
    private static JsonObject enquiryJson(JsonObject enquiry) {
        JsonObject json = enquiry.deepCopy();
        json.remove("activities");
        json.remove("history");
        return json;
    }

    /** Puts an entry at the top of the enquiry's history. */
    private static void addEnquiryHistory(JsonObject enquiry, JsonObject user, String title, String text, String now) {
        JsonArray history = enquiry.getAsJsonArray("history");
        int id = 1;
        for (JsonElement element : history) id = Math.max(id, element.getAsJsonObject().get("id").getAsInt() + 1);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("enquiryId", enquiry.get("id").getAsInt());
        entry.addProperty("title", title);
        entry.addProperty("messageText", text);
        entry.addProperty("createdBy", user.get("id").getAsInt());
        entry.addProperty("assignee", user.get("name").getAsString());
        entry.addProperty("createdAt", now);
        JsonArray updated = new JsonArray();
        updated.add(entry);
        updated.addAll(history);
        enquiry.add("history", updated);
    }

    // ---- notices and messages (a tutor's notifications: recipients, landing screens, create, edit; SMS counts)

    /** The screens a notification can open (data.json's "notificationLandingScreens"). */
    private JsonArray landingScreens() {
        return chatData.has("notificationLandingScreens") ? chatData.getAsJsonArray("notificationLandingScreens") : new JsonArray();
    }

    private int nextNotificationId = 1000;

    private static JsonObject nameValue(String name, int value) {
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        item.addProperty("value", value);
        return item;
    }

    /**
     * GET /v2/notification-recipients: whom the signed-in tutor can notify: everyone who has the app
     * (value 1), their batches (value: the batch id) and the org's courses (value: the course id).
     */
    private Reply notificationRecipients(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        JsonArray appDownloads = new JsonArray();
        appDownloads.add(nameValue("All app downloads", 1));
        JsonArray batchData = new JsonArray();
        for (JsonElement element : batches) {
            JsonObject batch = element.getAsJsonObject();
            if (batch.get("ownerUserId").getAsInt() == viewer) batchData.add(nameValue(text(batch, "name"), batch.get("id").getAsInt()));
        }
        JsonArray courseData = new JsonArray();
        for (JsonElement element : storeCourses) {
            JsonObject course = element.getAsJsonObject();
            courseData.add(nameValue(text(course, "name"), course.get("id").getAsInt()));
        }
        JsonObject responseData = new JsonObject();
        responseData.add("appDownloads", appDownloads);
        responseData.add("batchData", batchData);
        responseData.add("courseData", courseData);
        JsonObject data = new JsonObject();
        data.add("responseData", responseData);
        return data(data);
    }

    /** GET /v2/notification-landing-screens: the screens, and how many notifications the user has sent. */
    private Reply notificationLandingScreens(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        java.util.Set<String> sent = new java.util.HashSet<>();
        for (JsonElement element : notifications) {
            JsonObject n = element.getAsJsonObject();
            if (n.has("createdBy") && n.get("createdBy").getAsInt() == viewer) sent.add(n.has("sendId") ? text(n, "sendId") : text(n, "_id"));
        }
        JsonObject data = new JsonObject();
        data.add("landingPages", landingScreens().deepCopy());
        data.addProperty("totalNotificationsSent", sent.size());
        return data(data);
    }

    /** The users a notification goes to: the students of its batches (or of all the sender's batches), or everyone for app downloads. */
    private java.util.Set<Integer> notificationReceivers(int sender, JsonObject body) {
        java.util.Set<Integer> receivers = new java.util.LinkedHashSet<>();
        if (body.has("appDownloads") && !body.get("appDownloads").isJsonNull()) {
            for (JsonElement element : users) {
                int id = element.getAsJsonObject().get("id").getAsInt();
                if (id != sender) receivers.add(id);
            }
        }
        java.util.Set<Integer> batchIds = new java.util.HashSet<>();
        boolean allBatches = body.has("allBatches") && body.get("allBatches").getAsInt() == 1;
        if (body.has("batchIdArr")) body.getAsJsonArray("batchIdArr").forEach(id -> batchIds.add(id.getAsInt()));
        for (JsonElement element : batches) {
            JsonObject batch = element.getAsJsonObject();
            if (batch.get("ownerUserId").getAsInt() != sender) continue;
            if (!allBatches && !batchIds.contains(batch.get("id").getAsInt())) continue;
            for (JsonElement student : batch.getAsJsonArray("students")) receivers.add(student.getAsJsonObject().get("userId").getAsInt());
        }
        return receivers;
    }

    /**
     * POST /v2/custom-notifications: sends the notification (a "scheduledAt" time schedules it) to
     * its receivers, one copy each sharing a sendId; PUT /v2/custom-notifications/{id} changes the
     * text, time, SMS flag, landing screen and image of a notification the user sent, in every copy.
     */
    private Reply customNotifications(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/custom-notifications".length()).split("/");
        String type = text(body, "notificationType");
        String message = text(body, "notificationText");
        if (type == null || type.trim().length() < 3) return error(400, "Enter a title of at least 3 characters");
        String scheduledAt = text(body, "scheduledAt");
        boolean scheduled = scheduledAt != null && !scheduledAt.isEmpty();
        String now = isoNow();
        if ("POST".equals(exchange.getRequestMethod()) && parts.length <= 1) {
            java.util.Set<Integer> receivers = notificationReceivers(viewer, body);
            if (receivers.isEmpty()) return error(400, "Select at least one recipient");
            JsonObject sender = findUserById(viewer);
            java.util.List<String> names = new java.util.ArrayList<>();
            for (int id : receivers) names.add(text(findUserById(id), "name"));
            String sendId = "s" + (nextNotificationId++);
            for (int id : receivers) {
                JsonObject n = new JsonObject();
                n.addProperty("_id", "n" + (nextNotificationId++));
                n.addProperty("sendId", sendId);
                n.addProperty("userId", id);
                n.addProperty("createdBy", viewer);
                n.addProperty("type", type);
                n.addProperty("message", message);
                n.addProperty("notificationDate", scheduled ? scheduledAt : now);
                n.addProperty("createdAt", now);
                n.addProperty("tutorName", text(sender, "name"));
                n.addProperty("recipients", String.join(", ", names));
                n.addProperty("isRead", 0);
                if (scheduled) {
                    n.addProperty("scheduled", 1);
                    n.addProperty("scheduledAt", scheduledAt);
                }
                for (String key : new String[]{"sendSMS", "deeplinkForEdit", "imageUrl", "imageName"}) {
                    if (body.has(key)) n.add(key, body.get(key));
                }
                notifications.add(n);
            }
            JsonObject data = new JsonObject();
            data.addProperty("sendId", sendId);
            return data(data);
        }
        if ("PUT".equals(exchange.getRequestMethod()) && parts.length == 2) {
            JsonObject found = null;
            for (JsonElement element : notifications) {
                if (parts[1].equals(text(element.getAsJsonObject(), "_id"))) found = element.getAsJsonObject();
            }
            if (found == null) return error(404, "No such notification");
            if (!found.has("createdBy") || found.get("createdBy").getAsInt() != viewer) return error(403, "Only its sender edits a notification");
            String sendId = found.has("sendId") ? text(found, "sendId") : text(found, "_id");
            for (JsonElement element : notifications) {
                JsonObject n = element.getAsJsonObject();
                if (!sendId.equals(n.has("sendId") ? text(n, "sendId") : text(n, "_id"))) continue;
                n.addProperty("type", type);
                n.addProperty("message", message);
                if (scheduled) {
                    n.addProperty("scheduled", 1);
                    n.addProperty("scheduledAt", scheduledAt);
                    n.addProperty("notificationDate", scheduledAt);
                } else {
                    n.remove("scheduled");
                    n.remove("scheduledAt");
                    n.addProperty("notificationDate", now);
                }
                for (String key : new String[]{"sendSMS", "deeplinkForEdit", "imageUrl", "imageName"}) {
                    if (body.has(key)) n.add(key, body.get(key));
                }
            }
            return data(new JsonObject());
        }
        return error(405, "Unsupported");
    }

    /** POST /v2/sms/count {"message"}: 160 characters an SMS; the percentage is how full the last one is. */
    private Reply smsCount(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        String message = text(body, "message");
        int length = message == null ? 0 : message.trim().length();
        int count = length == 0 ? 0 : (length + 159) / 160;
        JsonObject data = new JsonObject();
        data.addProperty("smsLength", count);
        data.addProperty("smsPercentage", length == 0 ? 0 : ((length - 1) % 160 + 1) * 100 / 160);
        data.addProperty("showInfoMessage", 1);
        data.addProperty("infoMessage", "An SMS holds 160 characters; longer messages go as several.");
        JsonArray list = new JsonArray();
        list.add("An SMS holds 160 characters; longer messages go as several.");
        data.add("infoMessageList", list);
        return data(data);
    }

    /** Every announcement (data.json's "announcements"): id, batchId, description, createdAt, createdBy, tutorName, attachment, sendSms. */
    private JsonArray announcements() {
        if (!chatData.has("announcements")) chatData.add("announcements", new JsonArray());
        return chatData.getAsJsonArray("announcements");
    }

    private int nextAnnouncementId = 500;

    /**
     * GET /v2/announcements/batches: the batches the tutor owns; GET /v2/announcements?batchCode=:
     * a batch's announcements, newest first (to its tutor and students); POST /v2/announcements
     * {"message", "sendSms", "attachments", "batchIds" | "batchCode"}: one announcement a batch;
     * PUT /v2/announcements/{id} {"message", "attachments"} and DELETE /v2/announcements/{id}: by
     * its author.
     */
    private Reply announcements(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/announcements".length()).split("/");
        String method = exchange.getRequestMethod();
        if (parts.length == 2 && "batches".equals(parts[1]) && "GET".equals(method)) {
            JsonArray list = new JsonArray();
            for (JsonElement element : batches) {
                JsonObject batch = element.getAsJsonObject();
                if (batch.get("ownerUserId").getAsInt() != viewer) continue;
                JsonObject item = new JsonObject();
                for (String key : new String[]{"id", "batchCode", "name"}) item.add(key, batch.get(key));
                list.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("batchesList", list);
            return data(data);
        }
        if (parts.length <= 1 && "GET".equals(method) && query(exchange).containsKey("courseId")) {
            int courseId = intOr(query(exchange).get("courseId"), -1);
            if (storeCourse(courseId) == null) return error(404, "No such course");
            if (!isTutor(viewer) && coursePurchase(viewer, courseId) == null) return error(403, "Not your course");
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonElement element : announcements()) {
                if (intField(element.getAsJsonObject(), "courseId", -1) == courseId) found.add(element.getAsJsonObject());
            }
            return noticesReply(found, viewer);
        }
        if (parts.length <= 1 && "GET".equals(method)) {
            String code = query(exchange).get("batchCode");
            JsonObject batch = code == null ? null : findBatch(code);
            if (batch == null) return error(404, "No such batch");
            if (!canSee(findUserById(viewer), batch)) return error(403, "Not your batch");
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonElement element : announcements()) {
                if (intField(element.getAsJsonObject(), "batchId", -1) == batch.get("id").getAsInt()) found.add(element.getAsJsonObject());
            }
            return noticesReply(found, viewer);
        }
        String message = text(body, "message");
        if (parts.length <= 1 && "POST".equals(method) && body.has("courseId")) {
            if (message == null || message.trim().isEmpty()) return error(400, "Enter a message");
            if (storeCourse(intField(body, "courseId", -1)) == null) return error(404, "No such course");
            if (!isTutor(viewer)) return error(403, "Only tutors write to a course");
            JsonObject notice = new JsonObject();
            int id = nextAnnouncementId++;
            notice.addProperty("id", id);
            notice.add("courseId", body.get("courseId"));
            notice.addProperty("description", message);
            notice.addProperty("createdAt", isoNow());
            notice.addProperty("createdBy", viewer);
            notice.addProperty("tutorName", text(findUserById(viewer), "name"));
            notice.add("attachment", body.has("attachments") ? body.get("attachments") : new JsonArray());
            notice.addProperty("sendSms", body.has("sendSms") ? body.get("sendSms").getAsInt() : 0);
            announcements().add(notice);
            JsonArray ids = new JsonArray();
            ids.add(id);
            JsonObject data = new JsonObject();
            data.add("ids", ids);
            return data(data);
        }
        if (parts.length <= 1 && "POST".equals(method)) {
            if (message == null || message.trim().isEmpty()) return error(400, "Enter a message");
            java.util.List<JsonObject> targets = new java.util.ArrayList<>();
            if (body.has("batchIds")) {
                for (JsonElement id : body.getAsJsonArray("batchIds")) {
                    JsonObject batch = findBatchById(id.getAsInt());
                    if (batch != null) targets.add(batch);
                }
            } else if (text(body, "batchCode") != null && findBatch(text(body, "batchCode")) != null) {
                targets.add(findBatch(text(body, "batchCode")));
            }
            if (targets.isEmpty()) return error(400, "Select at least one batch");
            for (JsonObject batch : targets) {
                if (batch.get("ownerUserId").getAsInt() != viewer) return error(403, "Not your batch");
            }
            String now = isoNow();
            JsonArray ids = new JsonArray();
            for (JsonObject batch : targets) {
                JsonObject notice = new JsonObject();
                int id = nextAnnouncementId++;
                notice.addProperty("id", id);
                notice.add("batchId", batch.get("id"));
                notice.addProperty("description", message);
                notice.addProperty("createdAt", now);
                notice.addProperty("createdBy", viewer);
                notice.addProperty("tutorName", text(findUserById(viewer), "name"));
                notice.add("attachment", body.has("attachments") ? body.get("attachments") : new JsonArray());
                notice.addProperty("sendSms", body.has("sendSms") ? body.get("sendSms").getAsInt() : 0);
                announcements().add(notice);
                ids.add(id);
            }
            JsonObject data = new JsonObject();
            data.add("ids", ids);
            return data(data);
        }
        if (parts.length == 2) {
            JsonObject found = null;
            for (JsonElement element : announcements()) {
                if (parts[1].equals(text(element.getAsJsonObject(), "id"))) found = element.getAsJsonObject();
            }
            if (found == null) return error(404, "No such announcement");
            if (found.get("createdBy").getAsInt() != viewer) return error(403, "Only its author changes an announcement");
            if ("PUT".equals(method)) {
                if (message == null || message.trim().isEmpty()) return error(400, "Enter a message");
                found.addProperty("description", message);
                if (body.has("attachments")) found.add("attachment", body.get("attachments"));
                return data(new JsonObject());
            }
            if ("DELETE".equals(method)) {
                announcements().remove(found);
                return data(new JsonObject());
            }
        }
        return error(405, "Unsupported");
    }

    /** The notices, newest first, each marked editable for its author. */
    private static Reply noticesReply(java.util.List<JsonObject> found, int viewer) {
        found.sort((x, y) -> text(y, "createdAt").compareTo(text(x, "createdAt")));
        JsonArray list = new JsonArray();
        for (JsonObject notice : found) {
            JsonObject copy = notice.deepCopy();
            copy.addProperty("isEditable", notice.get("createdBy").getAsInt() == viewer ? 1 : 0);
            list.add(copy);
        }
        JsonObject data = new JsonObject();
        data.add("notices", list);
        return data(data);
    }

    /** The announcements of a batch, as kept (for the tests). */
    public synchronized JsonArray announcementsOf(String batchCode) {
        JsonArray list = new JsonArray();
        JsonObject batch = findBatch(batchCode);
        if (batch == null) return list;
        for (JsonElement element : announcements()) {
            if (intField(element.getAsJsonObject(), "batchId", -1) == batch.get("id").getAsInt()) list.add(element.deepCopy());
        }
        return list;
    }

    /** The notifications the user sent or scheduled, one copy a receiver (for the tests). */
    public synchronized JsonArray notificationsFrom(int userId) {
        JsonArray list = new JsonArray();
        for (JsonElement element : notifications) {
            JsonObject n = element.getAsJsonObject();
            if (n.has("createdBy") && n.get("createdBy").getAsInt() == userId) list.add(n.deepCopy());
        }
        return list;
    }

    // ---- courses

    /** The courses' details beside their name and price in "storeCourses" (data.json's "courseDetails"). */
    private JsonArray courseDetails;
    /** The courses' folders, videos, documents and tests (data.json's "courseContents", "folderId" the parent, -1 the top). */
    private JsonArray courseContents;
    /** The courses bought: {"userId", "courseId", "paymentId", "amount", "date"}. */
    private final JsonArray coursePurchases = new JsonArray();

    private JsonObject storeCourse(int id) {
        for (JsonElement element : storeCourses) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        }
        return null;
    }

    private JsonObject coursePurchase(int userId, int courseId) {
        for (JsonElement element : coursePurchases) {
            JsonObject purchase = element.getAsJsonObject();
            if (purchase.get("userId").getAsInt() == userId && purchase.get("courseId").getAsInt() == courseId) return purchase;
        }
        return null;
    }

    /** A course as the viewer sees it: "isPurchased" for a student who bought it (and the receipt), 1 for its tutors. */
    private Reply courseDetail(HttpExchange exchange, JsonObject body) {
        if ("DELETE".equals(exchange.getRequestMethod())) return removeCourse(exchange);
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        String id = query(exchange, "courseId");
        JsonObject course = id == null ? null : storeCourse(Integer.parseInt(id));
        if (course == null) return error(404, "This course is not available");
        JsonObject data = course.deepCopy();
        for (JsonElement element : courseDetails) {
            JsonObject detail = element.getAsJsonObject();
            if (detail.get("id").getAsInt() != course.get("id").getAsInt()) continue;
            for (Map.Entry<String, JsonElement> entry : detail.entrySet()) data.add(entry.getKey(), entry.getValue().deepCopy());
        }
        long price = data.get("price").getAsLong();
        long discount = data.has("discount") ? data.get("discount").getAsLong() : 0;
        data.addProperty("discount", discount);
        data.addProperty("totalPayableAmount", (price - discount) * 100);
        if (!data.has("batches")) data.add("batches", new JsonArray());
        int type = findUserById(viewer).get("type").getAsInt();
        JsonObject purchase = coursePurchase(viewer, course.get("id").getAsInt());
        data.addProperty("isPurchased", type == TUTOR || purchase != null ? 1 : 0);
        if (purchase != null) {
            data.addProperty("receiptDate", purchase.get("date").getAsString());
            data.addProperty("receiptUrl", "http://127.0.0.1:18080/v2/courses/receipt?paymentId=" + purchase.get("paymentId").getAsString());
        }
        return data(data);
    }

    /** Records a course bought {"courseId", "paymentId", "amount"}: the app sends it only on the gateway's success. */
    private Reply coursePayment(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (body == null || !body.has("paymentId") || body.get("paymentId").getAsString().isEmpty()) return error(400, "No payment");
        Reply orderPaid = orderPayment(viewer, body);
        if (orderPaid != null) return orderPaid;
        JsonObject course = body.has("courseId") ? storeCourse(body.get("courseId").getAsInt()) : null;
        if (course == null) return error(404, "This course is not available");
        if (coursePurchase(viewer, course.get("id").getAsInt()) != null) return error(409, "This course is already bought");
        if (!creditedPayments.add(body.get("paymentId").getAsString())) return error(409, "This payment is already credited");
        JsonObject purchase = new JsonObject();
        purchase.addProperty("userId", viewer);
        purchase.addProperty("courseId", course.get("id").getAsInt());
        purchase.addProperty("paymentId", body.get("paymentId").getAsString());
        purchase.addProperty("amount", body.has("amount") ? body.get("amount").getAsLong() : 0);
        purchase.addProperty("date", isoNow());
        coursePurchases.add(purchase);
        return message("Course bought");
    }

    /**
     * A course content's file (a content's "url" in data.json names it): a PDF of one page a
     * content's name letter, or a video (an MP4 of two qualities, the name in it). Made from the
     * content's name, so each download of it is the same; an unknown name is 404.
     */
    private void courseMedia(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/v2/courses/media/".length());
        byte[] reply = null;
        synchronized (this) {
            for (JsonElement element : courseContents) {
                String url = text(element.getAsJsonObject(), "url");
                if (url != null && url.endsWith("/v2/courses/media/" + name)) reply = mediaBytes(name);
            }
        }
        int status = reply == null ? 404 : 200;
        if (reply == null) reply = "{\"message\":\"No such file\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".zip") ? "application/zip" : "application/json");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] mediaBytes(String name) throws IOException {
        if (name.endsWith(".zip")) {
            // A zip of one text file, the name in it.
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
                zip.putNextEntry(new java.util.zip.ZipEntry(name.replace(".zip", ".txt")));
                zip.write(name.getBytes(StandardCharsets.US_ASCII));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        }
        if (name.endsWith(".pdf")) {
            int pages = 2;
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages; i++) kids.append(3 + i).append(" 0 R ");
            pdf.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages).append(" >> endobj\n");
            for (int i = 0; i < pages; i++) {
                pdf.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj\n");
            }
            pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n");
            return pdf.toString().getBytes(StandardCharsets.US_ASCII);
        }
        // A video: an MP4 of the course video's two qualities (640 x 360 and 1280 x 720), each a video
        // track of one H.263 sample, the name in a free box.
        byte[] head = concat(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(512), "isomiso2".getBytes(StandardCharsets.US_ASCII)),
                box("free", name.getBytes(StandardCharsets.US_ASCII)));
        int mdat = head.length + videoMoov(0).length + 8;
        return concat(head, videoMoov(mdat), box("mdat", new byte[2]));
    }

    /** The video's moov: a track a quality, its one sample at mdat (the first track's) or the byte after it. */
    private static byte[] videoMoov(int mdat) {
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, 1000), new byte[80]);
        return box("moov", mvhd, videoTrak(1, 640, 360, mdat), videoTrak(2, 1280, 720, mdat + 1));
    }

    private static byte[] videoTrak(int id, int width, int height, int offset) {
        byte[] tkhd = box("tkhd", ints(0, 0, 0, id, 0, 1000, 0, 0, 0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000,
                width << 16, height << 16));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, 1000), new byte[] {0x55, (byte) 0xc4, 0, 0});
        byte[] hdlr = box("hdlr", ints(0, 0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[13]);
        java.nio.ByteBuffer entry = java.nio.ByteBuffer.allocate(78);
        entry.putShort(6, (short) 1).putShort(24, (short) width).putShort(26, (short) height);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), box("H263", entry.array())), box("stts", ints(0, 1, 1, 1000)),
                box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 1, 1)), box("stco", ints(0, 1, offset)));
        return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", stbl)));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(8 + body.length), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    private static byte[] ints(int... values) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(4 * values.length);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** {"data": {"contents": [...]}}: a folder of the course (folderId -1: the top; batchCode, when given, the batch's items). */
    private Reply courseContents(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        int courseId = Integer.parseInt(query(exchange, "courseId"));
        String folder = query(exchange, "folderId");
        int folderId = folder == null ? -1 : Integer.parseInt(folder);
        String batchCode = query(exchange, "batchCode");
        boolean bought = findUserById(viewer).get("type").getAsInt() == TUTOR || coursePurchase(viewer, courseId) != null;
        JsonArray contents = new JsonArray();
        for (JsonElement element : courseContents) {
            JsonObject content = element.getAsJsonObject();
            if (content.get("courseId").getAsInt() != courseId || content.get("folderId").getAsInt() != folderId) continue;
            if (batchCode != null && folderId == -1 && content.has("batchCode") && !batchCode.equals(content.get("batchCode").getAsString())) continue;
            JsonObject item = content.deepCopy();
            boolean preview = item.has("isPreview") && item.get("isPreview").getAsInt() == 1;
            item.addProperty("isLocked", bought || preview ? 0 : 1);
            if (!bought && !preview) item.remove("url");
            contents.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("contents", contents);
        return data(data);
    }

    // ---- homework and tests

    /**
     * The batches' homework (data.json's "homework"): each with its batchCode, topic, notes, due
     * date (submissionDate, ms), lateSubmission, the tutor's attachments and one submission for each
     * student of the batch ("submissions": id, userId, status, answers, submittedOn, tutorRemarks,
     * remarksAttachments). A student's status: "pending" ("not submitted" once the homework is
     * closed without an answer), then "submitted", which the tutor
     * may turn to "approved" or "rejected" (a rejected answer cannot be submitted again).
     */
    private JsonArray homework;
    private int nextHomeworkId = 1;

    private void loadHomework(JsonObject data) {
        homework = data.has("homework") ? data.getAsJsonArray("homework") : new JsonArray();
        for (JsonElement element : homework) {
            JsonObject hw = element.getAsJsonObject();
            nextHomeworkId = Math.max(nextHomeworkId, hw.get("id").getAsInt() + 1);
            if (hw.has("submissions")) {
                for (JsonElement sub : hw.getAsJsonArray("submissions")) {
                    nextHomeworkId = Math.max(nextHomeworkId, sub.getAsJsonObject().get("id").getAsInt() + 1);
                }
            }
        }
    }

    private JsonObject findHomework(int id) {
        for (JsonElement element : homework) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        }
        return null;
    }

    /** The homework's submissions, one for each student of its batch (made when first asked for). */
    private JsonArray submissions(JsonObject hw) {
        if (!hw.has("submissions")) hw.add("submissions", new JsonArray());
        JsonArray list = hw.getAsJsonArray("submissions");
        JsonObject batch = findBatch(text(hw, "batchCode"));
        if (batch != null) {
            for (JsonElement element : batch.getAsJsonArray("students")) {
                int userId = element.getAsJsonObject().get("userId").getAsInt();
                if (submissionOf(hw, userId) == null) {
                    JsonObject sub = new JsonObject();
                    sub.addProperty("id", nextHomeworkId++);
                    sub.addProperty("userId", userId);
                    sub.addProperty("status", "pending");
                    sub.add("answers", new JsonArray());
                    list.add(sub);
                }
            }
        }
        return list;
    }

    private static JsonObject submissionOf(JsonObject hw, int userId) {
        if (!hw.has("submissions")) return null;
        for (JsonElement element : hw.getAsJsonArray("submissions")) {
            if (element.getAsJsonObject().get("userId").getAsInt() == userId) return element.getAsJsonObject();
        }
        return null;
    }

    private static String statusLabel(String status) {
        switch (status) {
            case "submitted": return "Submitted";
            case "approved": return "Approved";
            case "rejected": return "Rejected";
            case "pending": return "Pending";
            default: return "Not submitted";
        }
    }

    private static String statusColor(String status) {
        switch (status) {
            case "submitted": return "#009AE0";
            case "approved": return "#00A65A";
            case "rejected": return "#FF4058";
            default: return "#757575";
        }
    }

    /** A submission's status; one still pending when the homework is closed is "not submitted". */
    private String statusOf(JsonObject hw, JsonObject sub) {
        String status = text(sub, "status");
        return "pending".equals(status) && isClosed(hw) ? "not submitted" : status;
    }

    private boolean isClosed(JsonObject hw) {
        return hw.get("submissionDate").getAsLong() < System.currentTimeMillis()
                && (!hw.has("lateSubmission") || hw.get("lateSubmission").getAsInt() != 1);
    }

    /** The homework's own keys, as both its tutor and its students see them. */
    private JsonObject homeworkBase(JsonObject hw) {
        JsonObject item = new JsonObject();
        item.add("id", hw.get("id"));
        item.add("topic", hw.get("topic"));
        item.addProperty("notes", hw.has("notes") ? text(hw, "notes") : "");
        item.add("submissionDate", hw.get("submissionDate"));
        item.addProperty("lateSubmission", hw.has("lateSubmission") ? hw.get("lateSubmission").getAsInt() : 0);
        JsonObject tutor = findUserById(hw.get("tutorUserId").getAsInt());
        item.addProperty("tutorName", tutor == null ? null : text(tutor, "name"));
        item.add("attachments", hw.has("attachments") ? hw.get("attachments").deepCopy() : new JsonArray());
        return item;
    }

    /** A student's submission as AssignmentStudentDetail (with the homework's keys). */
    private JsonObject submissionDetail(JsonObject hw, JsonObject sub) {
        JsonObject item = homeworkBase(hw);
        String status = statusOf(hw, sub);
        JsonObject student = findUserById(sub.get("userId").getAsInt());
        item.add("studentHwId", sub.get("id"));
        item.add("userId", sub.get("userId"));
        item.addProperty("studentName", student == null ? null : text(student, "name"));
        item.add("imageUrl", JsonNull.INSTANCE);
        item.addProperty("status", status);
        item.addProperty("statusValueToShow", statusLabel(status));
        item.addProperty("statusColor", statusColor(status));
        item.addProperty("submissionDate", hw.get("submissionDate").getAsString());
        item.add("submittedOn", sub.has("submittedOn") ? new com.google.gson.JsonPrimitive(sub.get("submittedOn").getAsString()) : JsonNull.INSTANCE);
        item.add("tutorRemarks", sub.has("tutorRemarks") ? sub.get("tutorRemarks") : JsonNull.INSTANCE);
        item.add("answers", sub.has("answers") ? sub.get("answers").deepCopy() : new JsonArray());
        item.add("remarksAttachments", sub.has("remarksAttachments") ? sub.get("remarksAttachments").deepCopy() : new JsonArray());
        item.addProperty("showOnPendingState", 0);
        item.addProperty("canSubmit", !isClosed(hw) && ("pending".equals(status) || "submitted".equals(status)));
        JsonObject batch = findBatch(text(hw, "batchCode"));
        item.add("batchOwnerUserId", batch == null ? JsonNull.INSTANCE : batch.get("ownerUserId"));
        return item;
    }

    /** The user whose submission a viewer sees: a student their own, a parent their first child's in the batch. */
    private int submitterOf(JsonObject viewer, JsonObject batch) {
        int userId = viewer.get("id").getAsInt();
        if (batchStudent(batch, userId) != null) return userId;
        if (viewer.has("childUserIds")) {
            for (JsonElement child : viewer.getAsJsonArray("childUserIds")) {
                if (batchStudent(batch, child.getAsInt()) != null) return child.getAsInt();
            }
        }
        return -1;
    }

    /**
     * GET /v2/homework?batchCode=: a batch's homework (?userId=: a student's, in all their batches,
     * with their state); POST /v2/homework: the owner adds one
     * ({batchCode, topic, notes, submissionDate, lateSubmission, attachments}); under
     * /v2/homework/{id}: GET its detail (owner), PUT changes (owner), DELETE (owner);
     * /students (GET a page: page, search, status), /students/{studentHwId} (GET; POST the
     * owner's review {status, remarks, remarkAttachments: [{attachment, filename}]}); /mine (GET the student's
     * view); /submit (POST the student's answer {attachments, removedAttachments}).
     */
    private Reply homework(HttpExchange exchange, JsonObject body) {
        JsonObject viewer = signedInAccount(exchange);
        if (viewer == null) return unauthorized(true);
        int viewerId = viewer.get("id").getAsInt();
        String method = exchange.getRequestMethod();
        String rest = exchange.getRequestURI().getPath().substring("/v2/homework".length());
        String[] parts = rest.replaceAll("^/+", "").split("/");
        if (rest.replaceAll("/", "").isEmpty()) {
            if ("POST".equals(method)) {
                JsonObject batch = findBatch(text(body, "batchCode"));
                if (batch == null) return error(404, "No such batch");
                if (batch.get("ownerUserId").getAsInt() != viewerId) return error(403, "Only the batch's tutor adds homework");
                if (text(body, "topic") == null || text(body, "topic").trim().isEmpty()) return error(400, "Enter the topic");
                JsonObject hw = new JsonObject();
                hw.addProperty("id", nextHomeworkId++);
                hw.add("batchCode", batch.get("batchCode"));
                hw.addProperty("topic", text(body, "topic"));
                hw.addProperty("notes", text(body, "notes"));
                hw.addProperty("submissionDate", body.has("submissionDate") ? body.get("submissionDate").getAsLong() : -1);
                hw.addProperty("lateSubmission", body.has("lateSubmission") ? body.get("lateSubmission").getAsInt() : 0);
                hw.addProperty("tutorUserId", viewerId);
                hw.add("attachments", body.has("attachments") ? body.get("attachments").deepCopy() : new JsonArray());
                homework.add(hw);
                return done("Homework added");
            }
            if (query(exchange).containsKey("userId")) {
                int userId = intOr(query(exchange).get("userId"), -1);
                JsonArray list = new JsonArray();
                for (JsonElement element : homework) {
                    JsonObject hw = element.getAsJsonObject();
                    JsonObject batch = findBatch(text(hw, "batchCode"));
                    if (batch == null || batchStudent(batch, userId) == null || !canSee(viewer, batch)) continue;
                    submissions(hw);
                    JsonObject item = homeworkBase(hw);
                    item.addProperty("status", statusLabel(statusOf(hw, submissionOf(hw, userId))));
                    list.add(item);
                }
                JsonObject data = new JsonObject();
                data.add("homework", list);
                return data(data);
            }
            JsonObject batch = findBatch(query(exchange).get("batchCode"));
            if (batch == null) return error(404, "No such batch");
            if (!canSee(viewer, batch)) return error(403, "Not your batch");
            boolean owner = batch.get("ownerUserId").getAsInt() == viewerId;
            int submitter = submitterOf(viewer, batch);
            JsonArray list = new JsonArray();
            for (JsonElement element : homework) {
                JsonObject hw = element.getAsJsonObject();
                if (!text(hw, "batchCode").equalsIgnoreCase(text(batch, "batchCode"))) continue;
                JsonObject item = homeworkBase(hw);
                if (owner) {
                    item.addProperty("status", isClosed(hw) ? "Closed" : "Open");
                } else {
                    submissions(hw);
                    JsonObject sub = submissionOf(hw, submitter);
                    item.addProperty("status", statusLabel(sub == null ? "" : statusOf(hw, sub)));
                }
                list.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("homework", list);
            return data(data);
        }
        JsonObject hw = findHomework(intOr(parts[0], -1));
        if (hw == null) return error(404, "No such homework");
        JsonObject batch = findBatch(text(hw, "batchCode"));
        if (batch == null || !canSee(viewer, batch)) return error(403, "Not your batch");
        boolean owner = batch.get("ownerUserId").getAsInt() == viewerId;
        JsonArray subs = submissions(hw);
        if (parts.length == 1) {
            if (!owner) return error(403, "Only the batch's tutor sees this");
            if ("DELETE".equals(method)) {
                homework.remove(hw);
                return done("Homework deleted");
            }
            if ("PUT".equals(method)) {
                for (String key : new String[]{"topic", "notes", "submissionDate", "lateSubmission", "attachments"}) {
                    if (body.has(key)) hw.add(key, body.get(key).deepCopy());
                }
                return done("Homework updated");
            }
            JsonObject item = homeworkBase(hw);
            item.addProperty("status", isClosed(hw) ? "Closed" : "Open");
            item.addProperty("approveAssignment", 1);
            item.addProperty("totalStudents", subs.size());
            JsonArray filters = new JsonArray();
            for (String key : new String[]{null, "pending", "not submitted", "submitted", "approved", "rejected"}) {
                JsonObject filter = new JsonObject();
                filter.addProperty("key", key);
                filter.addProperty("name", key == null ? "All" : statusLabel(key));
                filters.add(filter);
            }
            item.add("filters", filters);
            return data(item);
        }
        if ("mine".equals(parts[1])) {
            JsonObject sub = submissionOf(hw, submitterOf(viewer, batch));
            if (sub == null) return error(403, "Not a student of this batch");
            return data(submissionDetail(hw, sub));
        }
        if ("submit".equals(parts[1])) {
            JsonObject sub = submissionOf(hw, viewerId);
            if (sub == null) return error(403, "Only the batch's students submit");
            if (isClosed(hw)) return error(400, "Submission is closed");
            if ("approved".equals(text(sub, "status")) || "rejected".equals(text(sub, "status"))) return error(400, "This homework is already reviewed");
            JsonArray answers = new JsonArray();
            if (sub.has("answers")) {
                for (JsonElement answer : sub.getAsJsonArray("answers")) {
                    boolean removed = false;
                    if (body.has("removedAttachments")) {
                        for (JsonElement r : body.getAsJsonArray("removedAttachments")) {
                            if (text(r.getAsJsonObject(), "url") != null && text(r.getAsJsonObject(), "url").equals(text(answer.getAsJsonObject(), "url"))) removed = true;
                        }
                    }
                    if (!removed) answers.add(answer);
                }
            }
            if (body.has("attachments")) {
                for (JsonElement answer : body.getAsJsonArray("attachments")) {
                    boolean kept = false;
                    for (JsonElement a : answers) {
                        if (text(a.getAsJsonObject(), "url") != null && text(a.getAsJsonObject(), "url").equals(text(answer.getAsJsonObject(), "url"))) kept = true;
                    }
                    if (!kept) answers.add(answer);
                }
            }
            if (answers.size() == 0) return error(400, "Add your answer before submitting");
            sub.add("answers", answers);
            sub.addProperty("status", "submitted");
            sub.addProperty("submittedOn", System.currentTimeMillis());
            return done("Homework submitted");
        }
        if (!"students".equals(parts[1])) return error(404, "Not found");
        if (!owner) return error(403, "Only the batch's tutor sees this");
        if (parts.length == 2) {
            Map<String, String> q = query(exchange);
            String search = q.get("search");
            String status = q.get("status");
            int page = Math.max(1, intOr(q.get("page"), 1));
            java.util.List<JsonObject> matching = new java.util.ArrayList<>();
            for (JsonElement element : subs) {
                JsonObject sub = element.getAsJsonObject();
                JsonObject student = findUserById(sub.get("userId").getAsInt());
                String name = student == null ? "" : text(student, "name");
                if (search != null && !name.toLowerCase().contains(search.toLowerCase())) continue;
                if (status != null && !status.equals(statusOf(hw, sub))) continue;
                matching.add(submissionDetail(hw, sub));
            }
            JsonArray students = new JsonArray();
            for (int i = (page - 1) * 20; i < Math.min(matching.size(), page * 20); i++) students.add(matching.get(i));
            JsonObject data = new JsonObject();
            data.add("students", students);
            data.addProperty("totalStudents", matching.size());
            return data(data);
        }
        JsonObject sub = null;
        for (JsonElement element : subs) {
            if (element.getAsJsonObject().get("id").getAsInt() == intOr(parts[2], -1)) sub = element.getAsJsonObject();
        }
        if (sub == null) return error(404, "No such submission");
        if ("POST".equals(method)) {
            String status = text(body, "status");
            if (!"submitted".equals(status) && !"approved".equals(status) && !"rejected".equals(status)) return error(400, "Choose a status");
            if ("pending".equals(text(sub, "status"))) return error(400, "Nothing is submitted yet");
            sub.addProperty("status", status);
            if (body.has("remarks")) sub.add("tutorRemarks", body.get("remarks"));
            if (body.has("remarkAttachments")) {
                JsonArray files = new JsonArray();
                for (JsonElement element : body.getAsJsonArray("remarkAttachments")) {
                    JsonObject file = new JsonObject();
                    file.add("url", element.getAsJsonObject().get("attachment"));
                    file.add("fileName", element.getAsJsonObject().get("filename"));
                    files.add(file);
                }
                sub.add("remarksAttachments", files);
            }
            return done("Status saved");
        }
        return data(submissionDetail(hw, sub));
    }

    // ---- courses: a course's page (online batch detail: overview, tabs, orders) and its recommended bundle

    /** A course page's tabs besides its overview (data.json's "courseTabs"). */
    private JsonArray courseTabs;
    /** The courses recommended with a course: {"courseId", "courseIds"} (data.json's "courseBundles"). */
    private JsonArray courseBundles;
    /** The buyers' states as they chose them: {"userId", "key", "name"} (data.json's "courseBuyerStates"). */
    private JsonArray courseBuyerStates;
    /** Orders of courses: {"orderId", "userId", "courseIds", "amount", "installmentId", "status"}. */
    private final JsonArray courseOrders = new JsonArray();

    private void loadCoursePages(JsonObject data) {
        courseTabs = data.has("courseTabs") ? data.getAsJsonArray("courseTabs") : new JsonArray();
        courseBundles = data.has("courseBundles") ? data.getAsJsonArray("courseBundles") : new JsonArray();
        courseBuyerStates = data.has("courseBuyerStates") ? data.getAsJsonArray("courseBuyerStates") : new JsonArray();
        if (data.has("coursePurchases")) coursePurchases.addAll(data.getAsJsonArray("coursePurchases").deepCopy());
    }

    private JsonObject courseDetailOf(int courseId) {
        for (JsonElement element : courseDetails) {
            if (element.getAsJsonObject().get("id").getAsInt() == courseId) return element.getAsJsonObject();
        }
        return new JsonObject();
    }

    /** A course's price to pay, in paise (its price less its discount). */
    private long payableOf(JsonObject course) {
        JsonObject detail = courseDetailOf(course.get("id").getAsInt());
        long discount = detail.has("discount") ? detail.get("discount").getAsLong() : 0;
        return (course.get("price").getAsLong() - discount) * 100;
    }

    private JsonElement buyerState(int userId) {
        for (JsonElement element : courseBuyerStates) {
            if (element.getAsJsonObject().get("userId").getAsInt() == userId) {
                JsonObject state = new JsonObject();
                state.add("key", element.getAsJsonObject().get("key"));
                state.add("name", element.getAsJsonObject().get("name"));
                return state;
            }
        }
        return null;
    }

    /** The instalments of a purchase made through instalments: the paid numbers and the next one's amount. */
    private JsonObject installmentsOf(JsonObject purchase) {
        JsonObject installments = new JsonObject();
        if (purchase == null || !purchase.has("installments")) {
            installments.addProperty("installmentId", -1);
            installments.addProperty("purchasedViaInstallment", 0);
            installments.addProperty("installmentAlertState", 0);
            return installments;
        }
        installments.add("installmentId", purchase.get("installmentId"));
        installments.addProperty("purchasedViaInstallment", 1);
        installments.addProperty("installmentAlertState", 0);
        JsonArray paid = new JsonArray();
        JsonObject next = null;
        for (JsonElement element : purchase.getAsJsonArray("installments")) {
            JsonObject installment = element.getAsJsonObject();
            if (installment.get("paid").getAsBoolean()) paid.add(installment.get("number"));
            else if (next == null) next = installment;
        }
        JsonObject summary = new JsonObject();
        summary.add("installmentNumbers", paid);
        installments.add("paidInstallmentSummary", summary);
        if (next != null) {
            JsonObject paymentData = new JsonObject();
            paymentData.addProperty("purchaseAmount", next.get("amount").getAsLong() * 100);
            installments.add("installmentPaymentData", paymentData);
            installments.add("activeInstallmentId", next.get("number"));
        }
        return installments;
    }

    /** {"data": {"metaData", "course"}}: what the viewer may do with the course and has of it, and the course. */
    private Reply courseOverview(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        String id = query(exchange, "courseId");
        JsonObject course = id == null ? null : storeCourse(Integer.parseInt(id));
        if (course == null) return error(404, "This course is not available");
        JsonObject detail = courseDetailOf(course.get("id").getAsInt());
        boolean tutor = isTutor(viewer);
        JsonObject purchase = coursePurchase(viewer, course.get("id").getAsInt());
        int flag = tutor ? 1 : 0;
        JsonObject metaData = new JsonObject();
        metaData.addProperty("isPurchased", tutor || purchase != null ? 1 : 0);
        metaData.addProperty("isOwn", flag);
        metaData.addProperty("isMoreOptionEnabled", flag);
        metaData.addProperty("canEditCourse", flag);
        metaData.addProperty("canPublishCourse", flag);
        metaData.addProperty("canDeleteCourse", flag);
        metaData.addProperty("canMarkAsFeatured", flag);
        metaData.addProperty("isPublished", course.has("isPublished") ? course.get("isPublished").getAsInt() : 1);
        metaData.addProperty("isFeatured", course.has("isFeatured") ? course.get("isFeatured").getAsInt() : 0);
        metaData.addProperty("price", course.get("price").getAsLong());
        if (detail.has("tncUrl")) metaData.add("tncUrl", detail.get("tncUrl"));
        // What the course's editor fills its form from: the discount, what may be edited, the kept settings.
        metaData.addProperty("discount", detail.has("discount") ? detail.get("discount").getAsLong() : 0);
        for (String key : new String[]{"isNameEditable", "isDescriptionEditable", "isImageEditable", "isPriceEditable"}) {
            metaData.addProperty(key, flag);
        }
        for (String key : new String[]{"isDocDownloadable", "isPhysicalDeliveryEnabled", "tentativeDeliveryDays"}) {
            metaData.addProperty(key, course.has(key) ? course.get(key).getAsInt() : 0);
        }
        JsonObject details = new JsonObject();
        details.add("id", course.get("id"));
        details.add("name", course.get("name"));
        for (String key : new String[]{"description", "thumbnail", "discount", "shareUrl"}) {
            if (detail.has(key)) details.add(key, detail.get(key));
        }
        JsonObject prices = new JsonObject();
        long discount = detail.has("discount") ? detail.get("discount").getAsLong() : 0;
        // The price, discount and total in rupees (the bundle screen and the course's editor show them as
        // they are), the amount to pay in paise (the page's Buy now divides it by 100).
        prices.addProperty("coursePrice", course.get("price").getAsLong());
        prices.addProperty("discount", discount);
        prices.addProperty("totalAmount", payableOf(course) / 100);
        prices.addProperty("totalPayableAmount", payableOf(course));
        JsonObject model = new JsonObject();
        model.add("details", details);
        model.add("priceDetails", prices);
        model.add("metadata", metaData.deepCopy());
        model.add("installments", installmentsOf(purchase));
        JsonObject duration = new JsonObject();
        duration.addProperty("lifetime", detail.has("lifetime") ? detail.get("lifetime").getAsInt() : 0);
        duration.addProperty("isExpiryFixed", detail.has("fixedExpiryDate") ? 1 : 0);
        for (String key : new String[]{"fixedExpiryDate", "expiryDateValue", "expiryDateType"}) {
            if (detail.has(key)) duration.add(key, detail.get(key));
        }
        model.add("duration", duration);
        JsonArray courseCategories = new JsonArray();
        for (JsonElement element : categories) {
            if (course.has("categoryId") && element.getAsJsonObject().get("id").getAsInt() == course.get("categoryId").getAsInt()) {
                JsonObject category = element.getAsJsonObject().deepCopy();
                category.add("subCat", new JsonArray());
                courseCategories.add(category);
            }
        }
        model.add("categories", courseCategories);
        JsonElement state = buyerState(viewer);
        if (state != null) model.add("selectedState", state);
        JsonObject data = new JsonObject();
        data.add("metaData", metaData);
        data.add("course", model);
        return data(data);
    }

    /** {"data": {"tabs": [...]}}: the tabs of a course's page after its overview. */
    private Reply courseTabs(HttpExchange exchange, JsonObject body) {
        if (userOf(exchange) == null) return unauthorized(true);
        String id = query(exchange, "courseId");
        if (id == null || storeCourse(Integer.parseInt(id)) == null) return error(404, "This course is not available");
        // The Students tab is the tutor's.
        JsonArray tabs = new JsonArray();
        for (JsonElement tab : courseTabs) {
            if (isTutor(userOf(exchange)) || !"STUDENTS".equals(text(tab.getAsJsonObject(), "tabId"))) tabs.add(tab.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("tabs", tabs);
        return data(data);
    }

    private JsonObject courseOrder(String orderId, int userId) {
        for (JsonElement element : courseOrders) {
            JsonObject order = element.getAsJsonObject();
            if (order.get("orderId").getAsString().equals(orderId) && order.get("userId").getAsInt() == userId) return order;
        }
        return null;
    }

    private boolean hasBundle(int courseId) {
        for (JsonElement element : courseBundles) {
            if (element.getAsJsonObject().get("courseId").getAsInt() == courseId) return true;
        }
        return false;
    }

    /**
     * Makes an order of a course {"courseId", "amount", "installmentId"} (a tutor buys nothing; a bought
     * course only its next instalment), or, with "orderId", puts the courses {"courseIds"} into that order.
     * {"data": {"orderId", "gatewayCode"}, "recommendBundle": 1 when the course has a bundle}.
     */
    private Reply courseOrder(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (isTutor(viewer)) return error(403, "A tutor does not buy courses");
        JsonObject order;
        if (body.has("orderId")) {
            order = courseOrder(body.get("orderId").getAsString(), viewer);
            if (order == null) return error(404, "No such order");
            JsonArray courseIds = new JsonArray();
            long amount = 0;
            for (JsonElement element : body.getAsJsonArray("courseIds")) {
                JsonObject course = storeCourse(element.getAsInt());
                if (course == null) return error(404, "This course is not available");
                courseIds.add(element.getAsInt());
                amount += payableOf(course);
            }
            order.add("courseIds", courseIds);
            order.addProperty("amount", amount);
        } else {
            JsonObject course = body.has("courseId") ? storeCourse(body.get("courseId").getAsInt()) : null;
            if (course == null) return error(404, "This course is not available");
            JsonObject purchase = coursePurchase(viewer, course.get("id").getAsInt());
            if (purchase != null && !body.has("installmentId")) return error(409, "This course is already bought");
            order = new JsonObject();
            order.addProperty("orderId", "order_" + (courseOrders.size() + 1));
            order.addProperty("userId", viewer);
            JsonArray courseIds = new JsonArray();
            courseIds.add(course.get("id").getAsInt());
            order.add("courseIds", courseIds);
            order.addProperty("amount", body.has("amount") ? body.get("amount").getAsLong() : payableOf(course));
            if (body.has("installmentId")) order.add("installmentId", body.get("installmentId"));
            order.addProperty("status", "created");
            courseOrders.add(order);
        }
        JsonObject cart = new JsonObject();
        cart.add("orderId", order.get("orderId"));
        cart.addProperty("gatewayCode", "RAZORPAY");
        JsonObject reply = new JsonObject();
        reply.add("data", cart);
        reply.addProperty("recommendBundle", hasBundle(order.getAsJsonArray("courseIds").get(0).getAsInt()) ? 1 : 0);
        return new Reply(200, reply);
    }

    /** {"data": {"courses": [...]}}: the courses recommended with a course, with their prices (paise). */
    private Reply courseBundle(HttpExchange exchange, JsonObject body) {
        if (userOf(exchange) == null) return unauthorized(true);
        int courseId = Integer.parseInt(query(exchange, "courseId"));
        JsonArray courses = new JsonArray();
        for (JsonElement element : courseBundles) {
            if (element.getAsJsonObject().get("courseId").getAsInt() != courseId) continue;
            for (JsonElement id : element.getAsJsonObject().getAsJsonArray("courseIds")) {
                JsonObject course = storeCourse(id.getAsInt());
                if (course == null) continue;
                JsonObject item = new JsonObject();
                item.add("id", course.get("id"));
                item.add("name", course.get("name"));
                item.addProperty("price", course.get("price").getAsLong() * 100);
                item.addProperty("discountedPrice", payableOf(course));
                courses.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("courses", courses);
        return data(data);
    }

    /**
     * {"data": {"couponsList", "label"}}: the first active public coupon that applies to the course, its
     * price lines for the course and the courses picked with it ("courseIds"), and the pay button's amount.
     */
    private Reply courseCoupons(HttpExchange exchange, JsonObject body) {
        if (userOf(exchange) == null) return unauthorized(true);
        int courseId = Integer.parseInt(query(exchange, "courseId"));
        java.util.LinkedHashSet<Integer> ids = new java.util.LinkedHashSet<>();
        ids.add(courseId);
        String picked = query(exchange, "courseIds");
        if (picked != null && !picked.isEmpty()) for (String id : picked.split(",")) ids.add(Integer.parseInt(id.trim()));
        long price = 0, payable = 0;
        for (int id : ids) {
            JsonObject course = storeCourse(id);
            if (course == null) return error(404, "This course is not available");
            price += course.get("price").getAsLong() * 100;
            payable += payableOf(course);
        }
        JsonObject coupon = null;
        for (JsonElement element : coupons) {
            JsonObject candidate = element.getAsJsonObject();
            boolean applies = candidate.get("applicableToAllCourses").getAsBoolean()
                    || candidate.getAsJsonArray("courseIds").contains(new com.google.gson.JsonPrimitive(courseId));
            if (applies && candidate.get("isActive").getAsBoolean() && "PUBLIC".equals(candidate.get("couponType").getAsString())
                    && payable >= candidate.get("minimumCartValueAllowed").getAsLong() * 100) {
                coupon = candidate;
                break;
            }
        }
        long discount = 0;
        if (coupon != null) {
            long amount = coupon.get("amount").getAsLong();
            discount = "PERCENTAGE".equals(coupon.get("discountType").getAsString()) ? payable * amount / 100 : amount * 100;
            if (coupon.has("maxAmount")) discount = Math.min(discount, coupon.get("maxAmount").getAsLong() * 100);
        }
        long total = payable - discount;
        JsonObject data = new JsonObject();
        if (coupon != null) {
            JsonObject prices = new JsonObject();
            prices.addProperty("coursePrice", payable);
            prices.addProperty("discount", discount);
            prices.addProperty("totalAmount", total);
            JsonObject item = new JsonObject();
            item.add("code", coupon.get("code"));
            item.add("priceDetails", prices);
            JsonArray list = new JsonArray();
            list.add(item);
            data.add("couponsList", list);
        }
        JsonObject button = new JsonObject();
        button.addProperty("text", "Pay ₹" + (total / 100));
        button.addProperty("value", total);
        JsonObject label = new JsonObject();
        label.add("submitButton", button);
        data.add("label", label);
        return data(data);
    }

    /** {"data": state or null}: the state the buyer chose before. */
    private Reply courseBuyerState(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        JsonObject reply = new JsonObject();
        reply.add("data", buyerState(viewer));
        return new Reply(200, reply);
    }

    /** {"data": {"response": {"defaultGatewayCode"}}}: the org's gateway for a kind of payment. */
    private Reply paymentGateways(HttpExchange exchange, JsonObject body) {
        if (userOf(exchange) == null) return unauthorized(true);
        JsonObject response = new JsonObject();
        response.addProperty("defaultGatewayCode", "RAZORPAY");
        JsonObject data = new JsonObject();
        data.add("response", response);
        return data(data);
    }

    /** A course's owner changes it {"courseId", and "isPublished", "isFeatured", "sharedPermissions" or "dismissedInstallmentId"}. */
    private Reply courseSettings(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        JsonObject course = body.has("courseId") ? storeCourse(body.get("courseId").getAsInt()) : null;
        if (course == null) return error(404, "This course is not available");
        if (!isTutor(viewer)) {
            if (body.has("dismissedInstallmentId")) return message("Alert dismissed");
            return error(403, "Only the course's tutors change it");
        }
        for (String key : new String[]{"isPublished", "isFeatured", "sharedPermissions"}) {
            if (body.has(key)) course.add(key, body.get(key));
        }
        return message("Course updated");
    }

    /**
     * A course's tutor saves it as edited: {"courseId", "name", "description", "price", "discount" (rupees), its
     * validity ("lifetime" 1, "isExpiryFixed" 1 with "fixedExpiryDate" MM-dd-yyyy, or "dateValue" of "dateType"),
     * "categoryMap" {categoryId: [subcategory ids]}, "isDocDownloadable", "isPhysicalDeliveryEnabled", "tentativeDeliveryDays"}.
     */
    private Reply editCourse(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (!isTutor(viewer)) return error(403, "Only the course's tutors change it");
        JsonObject course = body.has("courseId") ? storeCourse(body.get("courseId").getAsInt()) : null;
        if (course == null) return error(404, "This course is not available");
        if (!body.has("name") || body.get("name").getAsString().trim().isEmpty() || !body.has("price")) return error(400, "The name and the price are needed");
        long price = Math.round(body.get("price").getAsDouble());
        long discount = body.has("discount") ? Math.round(body.get("discount").getAsDouble()) : 0;
        if (discount < 0 || discount >= price) return error(400, "The discount must be less than the price");
        JsonObject detail = courseDetailOf(course.get("id").getAsInt());
        if (!detail.has("id")) {
            detail.add("id", course.get("id"));
            courseDetails.add(detail);
        }
        course.addProperty("name", body.get("name").getAsString().trim());
        course.addProperty("price", price);
        if (body.has("description")) detail.add("description", body.get("description"));
        detail.addProperty("discount", discount);
        detail.remove("fixedExpiryDate");
        detail.remove("expiryDateValue");
        detail.remove("expiryDateType");
        if (body.has("lifetime") && body.get("lifetime").getAsInt() == 1) {
            detail.addProperty("lifetime", 1);
        } else {
            detail.addProperty("lifetime", 0);
            if (body.has("isExpiryFixed") && body.get("isExpiryFixed").getAsInt() == 1) {
                detail.add("fixedExpiryDate", body.get("fixedExpiryDate"));
            } else if (body.has("dateValue") && body.has("dateType")) {
                detail.add("expiryDateValue", body.get("dateValue"));
                detail.add("expiryDateType", body.get("dateType"));
            }
        }
        if (body.has("categoryMap") && !body.getAsJsonObject("categoryMap").keySet().isEmpty()) {
            course.addProperty("categoryId", Integer.parseInt(body.getAsJsonObject("categoryMap").keySet().iterator().next()));
        }
        for (String key : new String[]{"isDocDownloadable", "isPhysicalDeliveryEnabled", "tentativeDeliveryDays"}) {
            if (body.has(key)) course.add(key, body.get(key));
        }
        return message("Course updated");
    }

    /** DELETE v2/courses/detail?courseId: a course's tutor removes it. */
    private Reply removeCourse(HttpExchange exchange) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        if (!isTutor(viewer)) return error(403, "Only the course's tutors remove it");
        JsonObject course = storeCourse(Integer.parseInt(query(exchange, "courseId")));
        if (course == null) return error(404, "This course is not available");
        storeCourses.remove(course);
        return message("Course removed");
    }

    /** A payment reported for an order or an instalment ({"orderId"} or {"installmentId"}); null: a plain course payment. */
    private Reply orderPayment(int viewer, JsonObject body) {
        if (body.has("installmentId") && body.has("courseId")) {
            JsonObject purchase = coursePurchase(viewer, body.get("courseId").getAsInt());
            if (purchase == null || !purchase.has("installments")) return error(404, "No instalments");
            if (!creditedPayments.add(body.get("paymentId").getAsString())) return error(409, "This payment is already credited");
            for (JsonElement element : purchase.getAsJsonArray("installments")) {
                JsonObject installment = element.getAsJsonObject();
                if (!installment.get("paid").getAsBoolean()) {
                    installment.addProperty("paid", true);
                    return message("Instalment paid");
                }
            }
            return error(409, "All instalments are paid");
        }
        if (!body.has("orderId")) return null;
        JsonObject order = courseOrder(body.get("orderId").getAsString(), viewer);
        if (order == null) return error(404, "No such order");
        if (!"created".equals(order.get("status").getAsString())) return error(409, "This order is already paid");
        if (!creditedPayments.add(body.get("paymentId").getAsString())) return error(409, "This payment is already credited");
        order.addProperty("status", "paid");
        if (order.has("installmentId")) {
            JsonObject installmentBody = new JsonObject();
            installmentBody.add("installmentId", order.get("installmentId"));
            installmentBody.add("courseId", order.getAsJsonArray("courseIds").get(0));
            installmentBody.addProperty("paymentId", body.get("paymentId").getAsString() + "#instalment");
            orderPayment(viewer, installmentBody);
        }
        for (JsonElement id : order.getAsJsonArray("courseIds")) {
            if (coursePurchase(viewer, id.getAsInt()) != null) continue;
            JsonObject purchase = new JsonObject();
            purchase.addProperty("userId", viewer);
            purchase.addProperty("courseId", id.getAsInt());
            purchase.add("paymentId", body.get("paymentId"));
            purchase.add("amount", order.get("amount"));
            purchase.addProperty("date", isoNow());
            coursePurchases.add(purchase);
        }
        return message("Order paid");
    }

    // ---- a profile's info sections

    /** An international organisation asks for an OTP before a profile's email changes (a test's own call). */
    public synchronized void setOrganizationInternational(boolean international) {
        organization.addProperty("isInternational", international ? 1 : 0);
    }

    /** Which contact a saved user needs: 0 mobile, 1 email, 2 both (a test's own call). */
    public synchronized void setOrganizationSaveUserInfoType(int type) {
        organization.addProperty("saveUserInfoType", type);
    }

    private static JsonObject infoRow(JsonObject user, String key, String label, String type, boolean editable, boolean mandatory) {
        JsonObject row = new JsonObject();
        row.addProperty("key", key);
        row.addProperty("subSectionName", label);
        row.addProperty("type", type);
        row.addProperty("value", text(user, key));
        row.addProperty("isValueEditable", editable);
        row.addProperty("isMandatory", mandatory);
        return row;
    }

    /** GET /v2/profiles/{userId}/sections: the user's "Basic Information" (name, email, mobile, city). */
    private JsonObject profileSections(JsonObject user, boolean canEdit) {
        JsonObject section = new JsonObject();
        section.addProperty("sectionName", "Basic Information");
        section.addProperty("sectionNameToShow", "Basic Information");
        section.addProperty("isEditable", canEdit);
        JsonArray rows = new JsonArray();
        rows.add(infoRow(user, "name", "Name", "text", canEdit, true));
        rows.add(infoRow(user, "email", "Email", "text", canEdit, false));
        rows.add(infoRow(user, "mobile", "Mobile", "mobile", false, false));
        rows.add(infoRow(user, "city", "City", "text", canEdit, false));
        section.add("subSections", rows);
        JsonArray sections = new JsonArray();
        sections.add(section);
        JsonObject data = new JsonObject();
        data.add("sections", sections);
        return data;
    }

    /** Sets the user's editable info values (mobile, id and type stay). */
    private static void setInfoValues(JsonObject user, JsonObject values) {
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            if (!java.util.Set.of("mobile", "id", "type").contains(entry.getKey())) user.add(entry.getKey(), entry.getValue());
        }
    }

    /** POST /v2/profiles/sections {userId, values: {key: value}}: the signed-in user's own, or a tutor's edit. */
    private Reply saveProfileSections(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        JsonObject user = findUserById(intOr(text(body, "userId"), -1));
        if (user == null) return error(404, "No such profile");
        if (viewer != user.get("id").getAsInt() && findUserById(viewer).get("type").getAsInt() != TUTOR) {
            return error(403, "You cannot edit this profile");
        }
        if (body.has("values")) setInfoValues(user, body.getAsJsonObject("values"));
        return message("Profile updated");
    }

    /** POST /v2/profiles/email/verify {email}: whether another account has the email. */
    private Reply verifyProfileEmail(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        String email = text(body, "email");
        JsonObject other = email == null ? null : findUser(email);
        boolean exists = other != null && other.get("id").getAsInt() != viewer;
        JsonObject data = new JsonObject();
        data.addProperty("exists", exists);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", exists ? "This email is already registered" : "");
        reply.add("data", data);
        return new Reply(200, reply);
    }

    /**
     * POST /v2/profiles/otp {email}: an OTP to the email, or (none) to the user's mobile.
     * POST /v2/profiles/otp/verify {sessionId, otp, email, values}: a right OTP with an email makes
     * it the user's email and sets the values given.
     */
    private Reply profileOtp(HttpExchange exchange, JsonObject body) {
        Integer viewer = userOf(exchange);
        if (viewer == null) return unauthorized(true);
        JsonObject user = findUserById(viewer);
        if (!exchange.getRequestURI().getPath().endsWith("/verify")) {
            String email = text(body, "email");
            JsonObject contact = new JsonObject();
            contact.addProperty(email != null ? "email" : "mobile", email != null ? email : text(user, "mobile"));
            return generateOtp(exchange, contact);
        }
        String[] session = sessions.get((long) intOr(text(body, "sessionId"), -1));
        if (session == null || !session[1].equals(text(body, "otp"))) return error(400, "Invalid OTP");
        sessions.remove((long) intOr(text(body, "sessionId"), -1));
        if (text(body, "email") != null) user.addProperty("email", text(body, "email"));
        if (body.has("values")) setInfoValues(user, body.getAsJsonObject("values"));
        return message("Verified");
    }

    // ---- tests of a batch

    /**
     * The batches' tests (data.json's "tests"): each with its batchTestId, batchCode, name, testType
     * (1: a class test whose marks the tutor enters), subjectName, times (startTime, endTime,
     * resultTime, UTC ISO), maxMarks, sendSMS, and the students' marks ("marks": userId, marks).
     */
    private JsonArray tests;
    private int nextTestId = 1;

    /** Subjective tests' answer sheets, by test id: the student's attempt, its content and the files sent. */
    private final Map<Integer, JsonObject> subjectiveTests = new HashMap<>();

    /** The names of the answer sheets submitted for a subjective test whose files (/v2/files/{id}) this backend holds. */
    public synchronized List<String> answerSheetsOf(int testId) {
        List<String> names = new ArrayList<>();
        JsonObject test = subjectiveTests.get(testId);
        if (test != null) {
            for (JsonElement element : test.getAsJsonArray("answerSheets")) {
                JsonObject sheet = element.getAsJsonObject();
                String url = text(sheet, "url");
                if (url != null && fileBytes.containsKey(url.substring(url.lastIndexOf('/') + 1))) names.add(text(sheet, "fileName"));
            }
        }
        return names;
    }

    /**
     * POST /v2/subjective-tests/{testId}/answer-sheets {studentTestId, contentId, attachments}: the
     * student's answer sheets (files uploaded to /v2/files), kept on the test's state with any sent before.
     */
    private Reply subjectiveTestAnswers(HttpExchange exchange, JsonObject body) {
        JsonObject viewer = signedInAccount(exchange);
        if (viewer == null) return unauthorized(true);
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/subjective-tests/".length()).split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 2 || !parts[1].equals("answer-sheets")) {
            return error(404, "Not found");
        }
        int testId = intOr(parts[0], -1);
        if (!body.has("attachments") || body.getAsJsonArray("attachments").size() == 0) return error(400, "Add an answer sheet");
        JsonObject test = subjectiveTests.computeIfAbsent(testId, id -> {
            JsonObject created = new JsonObject();
            created.addProperty("testId", id);
            created.add("answerSheets", new JsonArray());
            return created;
        });
        test.add("studentTestId", body.get("studentTestId"));
        test.add("contentId", body.get("contentId"));
        test.add("studentUserId", viewer.get("id"));
        for (JsonElement attachment : body.getAsJsonArray("attachments")) {
            JsonObject sheet = new JsonObject();
            sheet.addProperty("fileName", text(attachment.getAsJsonObject(), "fileName"));
            sheet.addProperty("url", text(attachment.getAsJsonObject(), "url"));
            test.getAsJsonArray("answerSheets").add(sheet);
        }
        return data(test);
    }

    /** A copy of the test of this name as kept (for the tests), or null. */
    public synchronized JsonObject testNamed(String name) {
        for (JsonElement element : tests) {
            if (name.equals(text(element.getAsJsonObject(), "name"))) return element.deepCopy().getAsJsonObject();
        }
        return null;
    }

    /** Whether the org defines a test's sections (isDefineTest; a test's own call). */
    public synchronized void setOrganizationDefineTest(boolean defineTest) {
        organization.addProperty("isDefineTest", defineTest ? 1 : 0);
    }

    /** Whether this backend holds the file at this address (/v2/files/{id}). */
    public synchronized boolean holdsFile(String url) {
        return url != null && fileBytes.containsKey(url.substring(url.lastIndexOf('/') + 1));
    }

    private void loadTests(JsonObject data) {
        tests = data.has("tests") ? data.getAsJsonArray("tests") : new JsonArray();
        for (JsonElement element : tests) nextTestId = Math.max(nextTestId, element.getAsJsonObject().get("batchTestId").getAsInt() + 1);
    }

    private JsonObject findTest(int batchTestId) {
        for (JsonElement element : tests) {
            if (element.getAsJsonObject().get("batchTestId").getAsInt() == batchTestId) return element.getAsJsonObject();
        }
        return null;
    }

    /** A student's marks in a test, or null when they have none. */
    private static JsonElement marksOf(JsonObject test, int userId) {
        for (JsonElement element : test.getAsJsonArray("marks")) {
            if (element.getAsJsonObject().get("userId").getAsInt() == userId) return element.getAsJsonObject().get("marks");
        }
        return null;
    }

    private static final String[] TEST_KEYS = {"batchTestId", "name", "batchCode", "testType", "onlineTestType", "subjectName",
            "startTime", "endTime", "resultTime", "maxMarks", "sendSMS", "resultSMS", "resultCheck", "numberOfAttempts",
            "subjectId", "chapterId", "chapterName", "topicId", "topicName", "testSections", "attachments", "numberOfQuestions",
            "minMarks", "passMarks"};

    /** A test as the app's TestBaseModel (with its batch's id and name). */
    private JsonObject testItem(JsonObject test) {
        JsonObject item = new JsonObject();
        for (String key : TEST_KEYS) {
            if (test.has(key)) item.add(key, test.get(key).deepCopy());
        }
        JsonObject batch = findBatch(text(test, "batchCode"));
        if (batch != null) {
            item.add("batchId", batch.get("id"));
            item.add("batchName", batch.get("name"));
        }
        item.addProperty("isAllSelected", 1);
        return item;
    }

    /**
     * GET /v2/tests?batchCode=: a batch's tests (a student, or a parent, sees their own marks in
     * each); GET /v2/tests?userId=: a student's tests in all their batches with their marks; POST
     * /v2/tests: the batch's owner adds one (TestBaseModel: batchCode, name, testType, maxMarks,
     * times, sendSMS; an online test's subject, chapter and topic; a defined test's testSections; a
     * practice paper's files, numberOfQuestions, minMarks and passMarks)
     * and gets it back with its batchTestId. Under /v2/tests/{batchTestId} (the
     * owner): GET /stats (its students' marks, how many appeared, average, highest), POST /marks
     * ({"marks": [{userId, marks}]}; null clears a student's marks), PUT (changed times, SMS flag,
     * sections, files), DELETE.
     */
    private Reply tests(HttpExchange exchange, JsonObject body) {
        JsonObject viewer = signedInAccount(exchange);
        if (viewer == null) return unauthorized(true);
        int viewerId = viewer.get("id").getAsInt();
        String method = exchange.getRequestMethod();
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/tests".length()).replaceAll("^/+", "").split("/");
        if (parts[0].isEmpty()) {
            if ("POST".equals(method)) {
                JsonObject batch = findBatch(text(body, "batchCode"));
                if (batch == null) return error(404, "No such batch");
                if (batch.get("ownerUserId").getAsInt() != viewerId) return error(403, "Only the batch's tutor adds tests");
                if (text(body, "name") == null || text(body, "name").trim().isEmpty()) return error(400, "Enter the test's name");
                if (!body.has("maxMarks") || body.get("maxMarks").getAsDouble() <= 0) return error(400, "Enter the maximum marks");
                JsonObject test = new JsonObject();
                test.addProperty("batchTestId", nextTestId++);
                test.add("batchCode", batch.get("batchCode"));
                for (String key : TEST_KEYS) {
                    if (!key.equals("batchTestId") && !key.equals("batchCode") && body.has(key)) test.add(key, body.get(key).deepCopy());
                }
                test.addProperty("tutorUserId", viewerId);
                test.add("marks", new JsonArray());
                tests.add(test);
                return data(testItem(test));
            }
            Map<String, String> query = query(exchange);
            JsonArray list = new JsonArray();
            if (query.containsKey("userId")) {
                int userId = intOr(query.get("userId"), -1);
                for (JsonElement element : tests) {
                    JsonObject test = element.getAsJsonObject();
                    JsonObject batch = findBatch(text(test, "batchCode"));
                    if (batch == null || batchStudent(batch, userId) == null || !canSee(viewer, batch)) continue;
                    JsonObject item = testItem(test);
                    item.add("marks", marksOf(test, userId));
                    list.add(item);
                }
            } else {
                JsonObject batch = findBatch(query.get("batchCode"));
                if (batch == null) return error(404, "No such batch");
                if (!canSee(viewer, batch)) return error(403, "Not your batch");
                int student = batch.get("ownerUserId").getAsInt() == viewerId ? -1 : submitterOf(viewer, batch);
                for (JsonElement element : tests) {
                    JsonObject test = element.getAsJsonObject();
                    if (!text(test, "batchCode").equalsIgnoreCase(text(batch, "batchCode"))) continue;
                    JsonObject item = testItem(test);
                    if (student != -1) item.add("marks", marksOf(test, student));
                    list.add(item);
                }
            }
            JsonObject data = new JsonObject();
            data.add("tests", list);
            return data(data);
        }
        JsonObject test = findTest(intOr(parts[0], -1));
        if (test == null) return error(404, "No such test");
        JsonObject batch = findBatch(text(test, "batchCode"));
        if (batch == null || batch.get("ownerUserId").getAsInt() != viewerId) return error(403, "Only the batch's tutor sees this");
        String action = parts.length > 1 ? parts[1] : "";
        if ("stats".equals(action)) {
            JsonArray students = new JsonArray();
            JsonArray ids = new JsonArray();
            int appeared = 0;
            double sum = 0, highest = 0;
            for (JsonElement element : batch.getAsJsonArray("students")) {
                int userId = element.getAsJsonObject().get("userId").getAsInt();
                JsonObject user = findUserById(userId);
                JsonElement marks = marksOf(test, userId);
                JsonObject row = new JsonObject();
                row.addProperty("userId", userId);
                row.addProperty("name", user == null ? null : text(user, "name"));
                row.add("marks", marks);
                students.add(row);
                ids.add(userId);
                if (marks != null && !marks.isJsonNull()) {
                    appeared++;
                    sum += marks.getAsDouble();
                    highest = Math.max(highest, marks.getAsDouble());
                }
            }
            JsonObject stats = new JsonObject();
            stats.addProperty("totalStudents", students.size());
            stats.addProperty("appearedStudents", appeared);
            stats.add("maxMarks", test.has("maxMarks") ? test.get("maxMarks") : new com.google.gson.JsonPrimitive(0));
            stats.addProperty("averageMarks", appeared == 0 ? 0 : Math.round(sum / appeared * 100) / 100.0);
            stats.addProperty("highestMarks", highest);
            stats.addProperty("isEditable", 1);
            stats.addProperty("isAllSelected", 1);
            stats.add("selectedStudentsIds", ids);
            stats.add("unselectedStudentsIds", new JsonArray());
            stats.add("students", students);
            if (test.has("testType") && test.get("testType").getAsInt() == 3) {
                // A practice paper's details as stored: marks per answer once saved, else its maximum over its questions.
                int questions = test.has("numberOfQuestions") ? test.get("numberOfQuestions").getAsInt() : 0;
                JsonObject marks = new JsonObject();
                marks.addProperty("positive", test.has("correctMarks") ? test.get("correctMarks").getAsDouble()
                        : questions == 0 ? 0 : test.get("maxMarks").getAsDouble() / questions);
                marks.addProperty("negative", test.has("incorrectMarks") ? test.get("incorrectMarks").getAsDouble() : 0);
                JsonObject details = new JsonObject();
                details.addProperty("numberOfQuestions", questions);
                details.add("marks", marks);
                details.add("batchId", batch.get("id"));
                details.add("testId", test.get("batchTestId"));
                details.add("practiceTestUrls", test.has("attachments") ? test.get("attachments") : new JsonArray());
                stats.add("testDetails", details);
            }
            return data(stats);
        }
        if ("marks".equals(action) && "POST".equals(method)) {
            double maxMarks = test.has("maxMarks") ? test.get("maxMarks").getAsDouble() : Double.MAX_VALUE;
            JsonArray given = body.has("marks") ? body.getAsJsonArray("marks") : new JsonArray();
            for (JsonElement element : given) {
                JsonObject row = element.getAsJsonObject();
                if (batchStudent(batch, row.get("userId").getAsInt()) == null) return error(400, "Not a student of this batch");
                JsonElement marks = row.get("marks");
                if (marks != null && !marks.isJsonNull() && (marks.getAsDouble() < 0 || marks.getAsDouble() > maxMarks)) {
                    return error(400, "Marks must be from 0 to " + test.get("maxMarks").getAsString());
                }
            }
            for (JsonElement element : given) {
                JsonObject row = element.getAsJsonObject();
                int userId = row.get("userId").getAsInt();
                JsonArray kept = new JsonArray();
                for (JsonElement old : test.getAsJsonArray("marks")) {
                    if (old.getAsJsonObject().get("userId").getAsInt() != userId) kept.add(old);
                }
                if (row.get("marks") != null && !row.get("marks").isJsonNull()) kept.add(row.deepCopy());
                test.add("marks", kept);
            }
            return done("Marks saved");
        }
        if (action.isEmpty() && "PUT".equals(method)) {
            for (String key : new String[]{"startTime", "endTime", "resultTime", "numberOfAttempts", "sendSMS", "sections",
                    "duration", "attachments", "correctMarks", "incorrectMarks", "partialMarks", "numberOfQuestions"}) {
                if (body.has(key)) test.add(key, body.get(key).deepCopy());
            }
            return done("Test updated");
        }
        if (action.isEmpty() && "DELETE".equals(method)) {
            tests.remove(test);
            return done("Test deleted");
        }
        return error(404, "No such call");
    }

    // ---- live classes

    /**
     * The org's courses to go live in (data.json's "storeCourses"), matching the search, a page
     * at a time: the courses whose ids are given (already picked) come first, marked isSelected.
     * Each course's subscribers are its buyers.
     */
    private Reply liveCourses(HttpExchange exchange, JsonObject body) {
        if (userOf(exchange) == null) return unauthorized(true);
        String search = query(exchange, "search");
        int page = Integer.parseInt(query(exchange, "page"));
        int pageSize = Integer.parseInt(query(exchange, "pageSize"));
        List<Integer> picked = new ArrayList<>();
        String ids = query(exchange, "courseIds");
        if (ids != null) for (String id : ids.split(",")) if (!id.isBlank()) picked.add(Integer.parseInt(id.trim()));
        List<JsonObject> courses = new ArrayList<>();
        for (JsonElement element : storeCourses) {
            JsonObject course = element.getAsJsonObject();
            String name = course.get("name").getAsString();
            if (search != null && !name.toLowerCase().contains(search.toLowerCase())) continue;
            int id = course.get("id").getAsInt();
            int subscribers = 0;
            for (JsonElement purchase : coursePurchases) if (purchase.getAsJsonObject().get("courseId").getAsInt() == id) subscribers++;
            JsonObject item = new JsonObject();
            item.addProperty("courseId", id);
            item.addProperty("name", name);
            item.addProperty("subscribers", subscribers);
            item.addProperty("isSelected", picked.contains(id) ? 1 : 0);
            courses.add(item);
        }
        courses.sort(java.util.Comparator.comparingInt(c -> picked.contains(c.get("courseId").getAsInt()) ? picked.indexOf(c.get("courseId").getAsInt()) : Integer.MAX_VALUE));
        JsonArray list = new JsonArray();
        for (int i = page * pageSize; i < Math.min(courses.size(), (page + 1) * pageSize); i++) list.add(courses.get(i));
        JsonObject data = new JsonObject();
        data.add("list", list);
        return data(data);
    }

    /**
     * The content folders (contentType 1 of data.json's "courseContents") of the courses given,
     * under a parent folder (-1: the top level), each saying whether it has folders inside.
     */
    private Reply liveFolders(HttpExchange exchange, JsonObject body) {
        if (userOf(exchange) == null) return unauthorized(true);
        List<Integer> courseIds = new ArrayList<>();
        for (String id : query(exchange, "courseIds").split(",")) if (!id.isBlank()) courseIds.add(Integer.parseInt(id.trim()));
        int parent = Integer.parseInt(query(exchange, "parentFolderId"));
        JsonArray folders = new JsonArray();
        for (JsonElement element : courseContents) {
            JsonObject content = element.getAsJsonObject();
            if (content.get("contentType").getAsInt() != 1 || !courseIds.contains(content.get("courseId").getAsInt())
                    || content.get("folderId").getAsInt() != parent) continue;
            int id = content.get("id").getAsInt();
            boolean hasSubFolders = false;
            for (JsonElement other : courseContents) {
                JsonObject inner = other.getAsJsonObject();
                if (inner.get("contentType").getAsInt() == 1 && inner.get("folderId").getAsInt() == id) hasSubFolders = true;
            }
            JsonObject folder = new JsonObject();
            folder.addProperty("folderId", id);
            folder.addProperty("folderName", content.get("name").getAsString());
            folder.addProperty("hasSubFolders", hasSubFolders);
            folders.add(folder);
        }
        JsonObject data = new JsonObject();
        data.add("folders", folders);
        return data(data);
    }

    /**
     * The live sessions (data.json's "liveSessions"): each with its host (a tutor) and its
     * participants (students). Joining gives a user of the session a token for its video room
     * (POST /v2/live/sessions/{id}/join); the host ends it (POST .../end: "endedAt" is recorded and
     * no one joins again). The video SDK's stand-in asks for the room of a token: its id, the
     * joining peer and the session's other members as peers (GET /v2/live/rooms/{token}), sends
     * messages to it (.../messages, kept in the session's "messages") and leaves it (.../leave).
     */
    private JsonArray liveSessions;
    private final Map<String, int[]> roomTokens = new HashMap<>();

    private JsonObject liveSession(int id) {
        for (JsonElement element : liveSessions) if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        return null;
    }

    private List<Integer> sessionMembers(JsonObject session) {
        List<Integer> members = new ArrayList<>();
        members.add(session.get("hostId").getAsInt());
        for (JsonElement id : session.getAsJsonArray("participants")) members.add(id.getAsInt());
        return members;
    }

    private Reply liveSessions(HttpExchange exchange, JsonObject body) {
        Integer userId = userOf(exchange);
        if (userId == null) return unauthorized(true);
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/live/sessions/".length()).split("/");
        JsonObject session = liveSession(intOr(parts[0], -1));
        if (session == null) return error(404, "No such live session");
        String action = parts.length > 1 ? parts[1] : "";
        if (action.isEmpty() && exchange.getRequestMethod().equals("GET")) {
            // the session's details for its members: id, title, startTime, duration (minutes), courseId
            if (!sessionMembers(session).contains(userId)) return error(403, "You are not in this live session");
            JsonObject data = new JsonObject();
            for (String key : new String[] {"id", "title", "startTime", "duration", "courseId"}) data.add(key, session.get(key));
            return data(data);
        }
        if (action.equals("survey")) {
            // GET: the session's feedback survey ({"surveyId", "questions"}) for its members
            if (!sessionMembers(session).contains(userId)) return error(403, "You are not in this live session");
            return data(session.getAsJsonObject("survey").deepCopy());
        }
        if (!exchange.getRequestMethod().equals("POST")) return error(405, "Not allowed");
        if (action.equals("feedback")) {
            // {"surveyId", "answers": [{"id", "answerText"}]}: kept with the user's id; a required question needs an answer
            if (!sessionMembers(session).contains(userId)) return error(403, "You are not in this live session");
            for (JsonElement question : session.getAsJsonObject("survey").getAsJsonArray("questions")) {
                JsonObject q = question.getAsJsonObject();
                if (intField(q, "isRequired", 0) != 1) continue;
                boolean answered = false;
                for (JsonElement answer : body.getAsJsonArray("answers")) {
                    JsonObject a = answer.getAsJsonObject();
                    if (a.get("id").getAsInt() == q.get("id").getAsInt() && text(a, "answerText") != null
                            && !text(a, "answerText").isEmpty() && !(q.get("type").getAsString().equals("rating") && text(a, "answerText").equals("0"))) answered = true;
                }
                if (!answered) return error(400, "Answer " + q.get("name").getAsString());
            }
            if (!session.has("feedback")) session.add("feedback", new JsonArray());
            JsonObject feedback = body.deepCopy();
            feedback.addProperty("userId", userId);
            session.getAsJsonArray("feedback").add(feedback);
            return data(new JsonObject());
        }
        if (action.equals("join")) {
            if (!sessionMembers(session).contains(userId)) return error(403, "You are not in this live session");
            if (session.has("endedAt")) return error(400, "The live session has ended");
            String token = "room-" + session.get("id").getAsInt() + "-" + UUID.randomUUID();
            roomTokens.put(token, new int[] {session.get("id").getAsInt(), userId});
            JsonObject data = new JsonObject();
            data.addProperty("authToken", token);
            return data(data);
        }
        if (action.equals("end")) {
            if (session.get("hostId").getAsInt() != userId) return error(403, "Only the host ends the live session");
            session.addProperty("endedAt", isoNow());
            roomTokens.values().removeIf(room -> room[0] == session.get("id").getAsInt());
            return data(new JsonObject());
        }
        return error(404, "Not found");
    }

    private Reply liveRooms(HttpExchange exchange, JsonObject body) {
        String[] parts = exchange.getRequestURI().getPath().substring("/v2/live/rooms/".length()).split("/");
        int[] room = roomTokens.get(parts[0]);
        if (room == null) return error(401, "Unknown room token");
        JsonObject session = liveSession(room[0]);
        String action = parts.length > 1 ? parts[1] : "";
        if (action.equals("messages")) {
            if (!session.has("messages")) session.add("messages", new JsonArray());
            JsonObject message = body.deepCopy();
            message.addProperty("userId", room[1]);
            session.getAsJsonArray("messages").add(message);
            roomEvent(room, "message", body);
            return data(new JsonObject());
        }
        if (action.equals("metadata")) {
            roomEvent(room, "metadata", body);
            return data(new JsonObject());
        }
        if (action.equals("events")) {
            // the room's events after the one given, but the asking peer's own
            int after = intOr(query(exchange, "after"), 0);
            JsonArray events = new JsonArray();
            for (JsonObject event : roomEvents.getOrDefault(room[0], new ArrayList<>())) {
                if (event.get("seq").getAsInt() > after && !event.get("peerId").getAsString().equals("peer-" + room[1])) events.add(event);
            }
            JsonObject data = new JsonObject();
            data.add("events", events);
            return data(data);
        }
        if (action.equals("leave")) {
            roomTokens.remove(parts[0]);
            return data(new JsonObject());
        }
        JsonObject data = new JsonObject();
        data.addProperty("roomId", "room-" + room[0]);
        JsonObject local = new JsonObject();
        local.addProperty("peerId", "peer-" + room[1]);
        local.addProperty("role", session.get("hostId").getAsInt() == room[1] ? "tutor" : "student");
        data.add("localPeer", local);
        JsonArray peers = new JsonArray();
        for (int member : sessionMembers(session)) {
            if (member == room[1]) continue;
            JsonObject peer = new JsonObject();
            peer.addProperty("peerId", "peer-" + member);
            peer.addProperty("name", findUserById(member).get("name").getAsString());
            peer.addProperty("role", session.get("hostId").getAsInt() == member ? "tutor" : "student");
            peers.add(peer);
        }
        data.add("peers", peers);
        return data(data);
    }

    /** Each session's room events (messages and metadata changes of its peers), in order. */
    private final Map<Integer, List<JsonObject>> roomEvents = new HashMap<>();

    private void roomEvent(int[] room, String kind, JsonObject body) {
        List<JsonObject> events = roomEvents.computeIfAbsent(room[0], id -> new ArrayList<>());
        JsonObject event = body.deepCopy();
        event.addProperty("seq", events.size() + 1);
        event.addProperty("peerId", "peer-" + room[1]);
        event.addProperty("kind", kind);
        events.add(event);
    }

    /** A member's own device in the session's room (for the tests: the other peer): its room token. */
    public synchronized String joinLiveRoom(int sessionId, int userId) {
        String token = "room-" + sessionId + "-" + UUID.randomUUID();
        roomTokens.put(token, new int[] {sessionId, userId});
        return token;
    }

    /** What that peer's device sends to the room: a message ({"message", "type"}) or its metadata ({"metadata"}). */
    public synchronized void sendToLiveRoom(String token, String kind, JsonObject body) {
        roomEvent(roomTokens.get(token), kind, body);
    }

    /** The room's events, as the peers sent them (for the tests). */
    public synchronized List<JsonObject> liveRoomEvents(int sessionId) {
        return new ArrayList<>(roomEvents.getOrDefault(sessionId, new ArrayList<>()));
    }

    /** A live session as the backend keeps it (for the tests). */
    public synchronized JsonObject liveSessionState(int id) {
        return liveSession(id).deepCopy();
    }
}
