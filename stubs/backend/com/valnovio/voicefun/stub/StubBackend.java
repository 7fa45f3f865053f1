// Stand-in for the app's backend server: an in-memory HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 that answers the app's API calls from its own state, seeded from stubs/backend/data.
package com.valnovio.voicefun.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * Every call is answered from the state kept here: users, OTPs, profiles, credits, greeting
 * categories, library images, effects, the contest with its entries and likes, timeline posts,
 * payment orders and call records. The seed data is read from the folder named by the system
 * property "stub.backend.data" (default stubs/backend/data, relative to the working directory).
 */
public class StubBackend {

    /**
     * One request as the server received it. Params sent in a form body are in form(), not in
     * query.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Request(String method, String path, Map<String, String> query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public Map<String, String> form() {
            return parseParams(bodyText());
        }
    }

    private static class User {
        int id;
        String regId;
        String countryCode;
        String number;
        String otp;
        String token;
        String name;
        String refCode;
        String referredBy;
        String gender = "";
        String dob = "";
        String status = "";
        String fcmToken;
        int credits;
        byte[] picture;
    }

    private static class Entry {
        String recId;
        User user;
        String name;
        int effectId;
        String time;
        Set<String> likes = new LinkedHashSet<>();
    }

    private static class Post {
        String id;
        User user;
        String type;
        String text;
        String dateTime;
        String contentPath;
        String thumbnailPath;
        JsonArray hashTags;
        JsonArray tags;
        int numViews;
        int numShares;
        int numComments;
        Set<String> likes = new LinkedHashSet<>();
    }

    private static class Order {
        String orderId;
        User user;
        JsonObject product;
        boolean paid;
    }

    private static class CallRecord {
        User user;
        String callee;
        int duration;
        int value;
        int balance;
        String time;
        String recId;
    }

    private final HttpServer server;
    private final File dataDir;
    private final Random random = new Random();
    private final List<Request> requests = new ArrayList<>();

    private final Map<String, User> usersByRegId = new LinkedHashMap<>();
    private final Map<String, User> usersByNumber = new HashMap<>();
    private int nextUserId = 1001;
    private int signupCredits;
    private byte[] defaultPicture;

    private JsonObject greetings;
    private final Map<Integer, byte[]> categoryImages = new HashMap<>();
    private final Map<Integer, byte[]> categorySongs = new HashMap<>();
    private JsonArray libraryImages;
    private final Map<String, byte[]> libraryFiles = new HashMap<>();
    private JsonObject effects;
    private final Map<String, byte[]> effectFiles = new HashMap<>();

    private JsonObject contest;
    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, byte[]> recordings = new HashMap<>();
    private int nextRecId = 6001;
    private JsonObject popupBanner;
    private JsonArray products;

    private final List<Post> posts = new ArrayList<>();
    private int nextPostId = 1;
    private final List<Order> orders = new ArrayList<>();
    private final List<CallRecord> calls = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();

    private StubBackend(File dataDir) throws IOException {
        this.dataDir = dataDir;
        loadSeed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> handle(exchange));
        server.start();
    }

    /** Binds 127.0.0.1 on a free port and loads the seed data. */
    public static StubBackend start() {
        try {
            return new StubBackend(new File(System.getProperty("stub.backend.data", "stubs/backend/data")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Where the seed posts' media are kept: "seed" in the Firebase Storage stand-in's folder, the
     * system property firebase.storage.dir, by default target/firebase-storage.
     */
    public static File seedStorageDir() {
        return new File(System.getProperty("firebase.storage.dir",
                new File("target", "firebase-storage").getPath()), "seed");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The OTP last "sent by SMS" to this number, or null when none is pending. */
    public synchronized String otpFor(String countryCode, String number) {
        User user = usersByNumber.get(countryCode + number);
        return user == null ? null : user.otp;
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Records a finished call of the user, as the SIP server would: charges the credits (the
     * balance does not go below 0) and, given a recording file, keeps it as the user's latest call
     * recording. Returns the recording id, or 0 without a recording.
     */
    public synchronized int recordCall(String regId, String callee, int durationSeconds, int credits, File recording) {
        User user = usersByRegId.get(regId);
        if (user == null)
            throw new IllegalArgumentException("Unknown REG_ID " + regId);
        CallRecord call = new CallRecord();
        call.user = user;
        call.callee = callee;
        call.duration = durationSeconds;
        call.value = Math.min(credits, user.credits);
        user.credits -= call.value;
        call.balance = user.credits;
        call.time = now("yyyy-MM-dd HH:mm:ss");
        if (recording != null) {
            try {
                call.recId = String.valueOf(nextRecId++);
                recordings.put(call.recId, Files.readAllBytes(recording.toPath()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        calls.add(call);
        return call.recId == null ? 0 : Integer.parseInt(call.recId);
    }

    /**
     * Marks the latest unpaid order placed under this order id as paid and adds the product's
     * credits to the user. The app sends its REG_ID as the order id. Returns false when no unpaid
     * order is found.
     */
    public synchronized boolean markOrderPaid(String orderId) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order order = orders.get(i);
            if (order.orderId.equals(orderId) && !order.paid) {
                order.paid = true;
                order.user.credits += order.product.get("credit_value").getAsInt();
                return true;
            }
        }
        return false;
    }

    /*
     * Seed
     */

    private void loadSeed() throws IOException {
        JsonObject seed;
        try (InputStreamReader reader = new InputStreamReader(
                Files.newInputStream(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        signupCredits = seed.get("signupCredits").getAsInt();
        defaultPicture = read(seed.get("defaultPicture").getAsString());

        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject o = element.getAsJsonObject();
            User user = new User();
            user.id = o.get("id").getAsInt();
            user.regId = o.get("regId").getAsString();
            user.countryCode = o.get("countryCode").getAsString();
            user.number = o.get("number").getAsString();
            user.name = o.get("name").getAsString();
            user.refCode = makeRefCode(user);
            user.status = o.get("status").getAsString();
            user.gender = o.get("gender").getAsString();
            user.dob = o.get("dob").getAsString();
            user.credits = o.get("credits").getAsInt();
            user.picture = read(o.get("picture").getAsString());
            addUser(user);
        }

        greetings = seed.getAsJsonObject("greetings");
        for (JsonElement category : greetings.getAsJsonArray("categories")) {
            for (JsonElement image : category.getAsJsonObject().getAsJsonArray("images"))
                categoryImages.put(image.getAsJsonObject().get("id").getAsInt(), read(image.getAsJsonObject().get("file").getAsString()));
            for (JsonElement song : category.getAsJsonObject().getAsJsonArray("songs"))
                categorySongs.put(song.getAsJsonObject().get("id").getAsInt(), read(song.getAsJsonObject().get("file").getAsString()));
        }

        libraryImages = seed.getAsJsonArray("libraryImages");
        for (JsonElement element : libraryImages) {
            JsonObject o = element.getAsJsonObject();
            libraryFiles.put(o.get("id").getAsString(), read(o.get("file").getAsString()));
            libraryFiles.put(o.get("id").getAsString() + "_thumbnail", read(o.get("thumbnail").getAsString()));
        }

        effects = seed.getAsJsonObject("effects");
        for (JsonElement element : effects.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            String cid = category.get("c_id").getAsString();
            effectFiles.put("icon_" + cid + "_NORMAL", read(category.get("icon").getAsString()));
            effectFiles.put("icon_" + cid + "_SELECTED", read(category.get("selectedIcon").getAsString()));
            for (JsonElement item : category.getAsJsonArray("items"))
                effectFiles.put(effectPath(item.getAsJsonObject()), read(item.getAsJsonObject().get("file").getAsString()));
        }

        contest = seed.getAsJsonObject("contest");
        for (JsonElement element : contest.getAsJsonArray("entries")) {
            JsonObject o = element.getAsJsonObject();
            Entry entry = new Entry();
            entry.recId = o.get("recId").getAsString();
            entry.user = usersByRegId.get(o.get("regId").getAsString());
            entry.name = o.get("name").getAsString();
            entry.effectId = o.get("effectId").getAsInt();
            entry.time = o.get("time").getAsString();
            for (JsonElement like : o.getAsJsonArray("likes"))
                entry.likes.add(like.getAsString());
            entries.add(entry);
            recordings.put(entry.recId, read(o.get("file").getAsString()));
        }
        popupBanner = seed.getAsJsonObject("popupBanner");
        products = seed.getAsJsonArray("products");

        // Post media goes where the Firebase Storage stand-in keeps its objects, so its
        // getReferenceFromUrl takes these file:// URLs back.
        File storageDir = seedStorageDir();
        storageDir.mkdirs();
        for (JsonElement element : seed.getAsJsonArray("posts")) {
            JsonObject o = element.getAsJsonObject();
            Post post = new Post();
            post.id = o.get("id").getAsString();
            post.user = usersByRegId.get(o.get("regId").getAsString());
            post.type = o.get("type").getAsString();
            post.text = o.get("text").getAsString();
            post.dateTime = o.get("dateTime").getAsString();
            post.contentPath = copyToStorage(o.get("content").getAsString(), storageDir);
            post.thumbnailPath = copyToStorage(o.get("thumbnail").getAsString(), storageDir);
            post.hashTags = o.getAsJsonArray("hashTags");
            post.tags = new JsonArray();
            post.numViews = o.get("numViews").getAsInt();
            post.numShares = o.get("numShares").getAsInt();
            post.numComments = o.get("numComments").getAsInt();
            for (JsonElement like : o.getAsJsonArray("likes"))
                post.likes.add(like.getAsString());
            posts.add(post);
        }
    }

    private byte[] read(String relativePath) throws IOException {
        return Files.readAllBytes(new File(dataDir, relativePath).toPath());
    }

    private String copyToStorage(String relativePath, File storageDir) throws IOException {
        File source = new File(dataDir, relativePath);
        File target = new File(storageDir, source.getName());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target.toPath().toUri().toString();
    }

    private void addUser(User user) {
        usersByRegId.put(user.regId, user);
        usersByNumber.put(user.countryCode + user.number, user);
    }

    /* Letters of the name (at most 4, upper case) and the user id, so it is unique per user. */
    private static String makeRefCode(User user) {
        String letters = user.name.replaceAll("[^A-Za-z]", "").toUpperCase();
        if (letters.length() > 4)
            letters = letters.substring(0, 4);
        return (letters.isEmpty() ? "VF" : letters) + user.id;
    }

    private static String effectPath(JsonObject item) {
        return "/effects/" + item.get("e_id").getAsString() + ".wav";
    }

    /*
     * Dispatch
     */

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseParams(ex.getRequestURI().getRawQuery());
            Request request = new Request(ex.getRequestMethod(), path, query, body);
            requests.add(request);

            switch (path) {
                case "/vfn_register": register(ex, request.form()); break;
                case "/vfn_resendOTP": resendOtp(ex, request.form()); break;
                case "/vfn_verifyOTP": verifyOtp(ex, request.form()); break;
                case "/vfn_setProfile": setProfile(ex, request); break;
                case "/vfn_getProfile": getProfile(ex, query); break;
                case "/vfn_setProfilePic": setProfilePic(ex, query, body); break;
                case "/vfn_contactUs": contactUs(ex, query, request.bodyText()); break;
                case "/vfn_setFCMToken": setFcmToken(ex, query, request.bodyText()); break;
                case "/vfn_getCategoryList": getEffectCategories(ex); break;
                case "/vfn_getCategoryIcon": sendFile(ex, "image/png", effectFiles.get("icon_" + query.get("CID") + "_" + query.get("TYPE"))); break;
                case "/vfn_getCategoryItems": getEffectItems(ex, query); break;
                case "/vfn_getActiveContest": getActiveContest(ex); break;
                case "/vfn_GetBannersInfo": getBannersInfo(ex); break;
                case "/vfn_GetGreetings": getGreetings(ex, query); break;
                case "/vfn_GetCategoryImage": sendFile(ex, "image/jpeg", categoryImages.get(intParam(query, "IMAGE_ID", -1))); break;
                case "/vfn_GetCategorySong": sendFile(ex, "audio/wav", categorySongs.get(intParam(query, "SONG_ID", -1))); break;
                case "/vfn_getLibraryImagesSummary": getLibraryImagesSummary(ex, request.form()); break;
                case "/vfn_getLibraryImage": sendFile(ex, "image/jpeg", libraryFiles.get(query.get("ID") + ("thumbnail".equals(query.get("TYPE")) ? "_thumbnail" : ""))); break;
                case "/vfn_getPaymentProducts": getPaymentProducts(ex); break;
                case "/vfn_initiatePayment": initiatePayment(ex, query); break;
                case "/vfn_getLastCallTransactionSummary": getLastCallTransactions(ex, request.form()); break;
                case "/vfn_GetCallRecordingDetails": getCallRecordingDetails(ex, request.form()); break;
                case "/vfn_getContestRules": getContestRules(ex, query); break;
                case "/vfn_getLeaderBoardVoiceRec": getLeaderBoard(ex, query); break;
                case "/vfn_getContestantDetailsVoiceRec": getContestantDetails(ex, query); break;
                case "/vfn_submitVoiceRec": submitVoiceRec(ex, request); break;
                case "/vfn_likeRecordVoiceRec": likeRecording(ex, request.form()); break;
                case "/vfn_getVoiceRecordingAudio": sendFile(ex, "audio/wav", recordings.get(query.get("REC_ID"))); break;
                case "/vfn_GetTimeLine": getTimeLine(ex, query); break;
                case "/vfn_TimeLineAction": timeLineAction(ex, query, request.bodyText()); break;
                case "/vfn_PostOnTimeLine": postOnTimeLine(ex, query, request.bodyText()); break;
                default: sendFile(ex, "audio/wav", effectFiles.get(path)); break;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8));
        }
    }

    /*
     * Registration and profile
     */

    private void register(HttpExchange ex, Map<String, String> form) throws IOException {
        String countryCode = form.get("COUNTRY_CODE");
        String number = form.get("NUMBER");
        if (isEmpty(countryCode) || isEmpty(number)) {
            json(ex, status(0));
            return;
        }
        User user = usersByNumber.get(countryCode + number);
        if (user == null) {
            user = new User();
            user.id = nextUserId++;
            user.regId = String.format("vfn%06d", user.id);
            user.countryCode = countryCode;
            user.number = number;
            user.credits = signupCredits;
            addUser(user);
        }
        user.otp = String.format("%04d", random.nextInt(10000));
        json(ex, status(1));
    }

    private void resendOtp(HttpExchange ex, Map<String, String> form) throws IOException {
        User user = usersByNumber.get(form.get("COUNTRY_CODE") + form.get("NUMBER"));
        if (user == null) {
            json(ex, status(0));
            return;
        }
        user.otp = String.format("%04d", random.nextInt(10000));
        json(ex, status(1));
    }

    private void verifyOtp(HttpExchange ex, Map<String, String> form) throws IOException {
        User user = usersByNumber.get(form.get("COUNTRY_CODE") + form.get("NUMBER"));
        if (user == null || user.otp == null || !user.otp.equals(form.get("OTP"))) {
            json(ex, status(0));
            return;
        }
        user.otp = null;
        user.token = Integer.toHexString(random.nextInt()) + Integer.toHexString(random.nextInt());
        JsonObject data = new JsonObject();
        data.addProperty("reg_id", user.regId);
        data.addProperty("token", user.token);
        if (user.name != null) {
            data.addProperty("type", "old");
            data.addProperty("name", user.name);
            data.addProperty("ref_code", user.refCode);
        } else {
            data.addProperty("type", "new");
        }
        JsonObject response = status(1);
        response.add("data", data);
        json(ex, response);
    }

    /* A JSON body is the profile edit (REG_ID in the query); a form body is the registration step. */
    private void setProfile(HttpExchange ex, Request request) throws IOException {
        if (request.bodyText().trim().startsWith("{")) {
            User user = usersByRegId.get(request.query.get("REG_ID"));
            JsonObject response = new JsonObject();
            if (user == null) {
                response.addProperty("ack", -1);
            } else {
                JsonObject profile = JsonParser.parseString(request.bodyText()).getAsJsonObject();
                user.name = str(profile, "name", user.name);
                user.dob = str(profile, "dob", user.dob);
                user.gender = str(profile, "gender", user.gender);
                user.status = str(profile, "status", user.status);
                if (user.refCode == null && user.name != null)
                    user.refCode = makeRefCode(user);
                response.addProperty("ack", 1);
            }
            json(ex, response);
            return;
        }
        Map<String, String> form = request.form();
        User user = usersByRegId.get(form.get("REG_ID"));
        if (user == null || isEmpty(form.get("NAME"))) {
            json(ex, status(0));
            return;
        }
        user.name = form.get("NAME");
        if (!isEmpty(form.get("REF_CODE")))
            user.referredBy = form.get("REF_CODE");
        if (user.refCode == null)
            user.refCode = makeRefCode(user);
        JsonObject data = new JsonObject();
        data.addProperty("ref_code", user.refCode);
        JsonObject response = status(1);
        response.add("data", data);
        json(ex, response);
    }

    private void getProfile(HttpExchange ex, Map<String, String> query) throws IOException {
        User user = usersByRegId.get(query.get("REG_ID"));
        JsonObject response = new JsonObject();
        if (user == null) {
            response.addProperty("ack", -1);
        } else {
            response.addProperty("ack", 1);
            response.addProperty("name", user.name == null ? "" : user.name);
            response.addProperty("gender", user.gender);
            response.addProperty("dob", user.dob);
            response.addProperty("status", user.status);
            response.addProperty("credits", user.credits);
        }
        json(ex, response);
    }

    private void setProfilePic(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException {
        User user = usersByRegId.get(query.get("REG_ID"));
        if (user == null || body.length == 0) {
            json(ex, status(0));
            return;
        }
        user.picture = body;
        json(ex, status(1));
    }

    private void contactUs(HttpExchange ex, Map<String, String> query, String body) throws IOException {
        JsonObject message = JsonParser.parseString(body).getAsJsonObject();
        if (!usersByRegId.containsKey(query.get("REGID")) || isEmpty(str(message, "feedbackText", null))) {
            json(ex, status(0));
            return;
        }
        message.addProperty("REGID", query.get("REGID"));
        feedback.add(message);
        json(ex, status(1));
    }

    private void setFcmToken(HttpExchange ex, Map<String, String> query, String body) throws IOException {
        User user = usersByRegId.get(query.get("REGID"));
        String token = str(JsonParser.parseString(body).getAsJsonObject(), "token", null);
        if (user == null || isEmpty(token)) {
            json(ex, status(0));
            return;
        }
        user.fcmToken = token;
        json(ex, status(1));
    }

    /*
     * Effects, banners, greetings, library images
     */

    private void getEffectCategories(HttpExchange ex) throws IOException {
        JsonArray categories = new JsonArray();
        for (JsonElement element : effects.getAsJsonArray("categories")) {
            JsonObject category = new JsonObject();
            category.addProperty("name", element.getAsJsonObject().get("name").getAsString());
            category.addProperty("c_id", element.getAsJsonObject().get("c_id").getAsInt());
            categories.add(category);
        }
        JsonObject response = status(1);
        response.addProperty("version", effects.get("version").getAsInt());
        response.add("categories", categories);
        json(ex, response);
    }

    private void getEffectItems(HttpExchange ex, Map<String, String> query) throws IOException {
        for (JsonElement element : effects.getAsJsonArray("categories")) {
            if (!element.getAsJsonObject().get("c_id").getAsString().equals(query.get("CID")))
                continue;
            JsonArray data = new JsonArray();
            for (JsonElement itemElement : element.getAsJsonObject().getAsJsonArray("items")) {
                JsonObject item = itemElement.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("wav_file_url", effectPath(item));
                o.addProperty("e_id", item.get("e_id").getAsString());
                o.addProperty("name", item.get("name").getAsString());
                o.addProperty("params", item.get("params").getAsDouble());
                data.add(o);
            }
            JsonObject response = status(1);
            response.add("data", data);
            json(ex, response);
            return;
        }
        json(ex, status(0));
    }

    private void getActiveContest(HttpExchange ex) throws IOException {
        JsonObject details = new JsonObject();
        details.addProperty("contestId", contest.get("contestId").getAsInt());
        details.addProperty("name", contest.get("name").getAsString());
        details.addProperty("description", contest.get("description").getAsString());
        details.addProperty("startDate", contest.get("startDate").getAsString());
        details.addProperty("endDate", contest.get("endDate").getAsString());
        details.addProperty("image", base64(contest.get("image").getAsString()));
        JsonObject response = status(1);
        response.add("details", details);
        json(ex, response);
    }

    private void getBannersInfo(HttpExchange ex) throws IOException {
        JsonObject banner = new JsonObject();
        banner.addProperty("Version", popupBanner.get("version").getAsInt());
        banner.addProperty("Banner_Image", base64(popupBanner.get("image").getAsString()));
        banner.addProperty("Enabled", popupBanner.get("enabled").getAsInt());
        JsonObject response = status(1);
        response.add("popup_banner", banner);
        json(ex, response);
    }

    /* All categories when the client's VERSION is older than the server's, else none. */
    private void getGreetings(HttpExchange ex, Map<String, String> query) throws IOException {
        int version = greetings.get("version").getAsInt();
        JsonArray categories = new JsonArray();
        if (intParam(query, "VERSION", 0) < version) {
            for (JsonElement element : greetings.getAsJsonArray("categories")) {
                JsonObject seed = element.getAsJsonObject();
                JsonObject category = new JsonObject();
                category.addProperty("name", seed.get("name").getAsString());
                category.addProperty("id", seed.get("id").getAsInt());
                category.addProperty("rank", seed.get("rank").getAsInt());
                category.addProperty("enabled", seed.get("enabled").getAsInt());
                category.addProperty("icon", base64(seed.get("icon").getAsString()));
                category.addProperty("enabled_until", seed.get("enabled_until").getAsString());
                JsonArray images = new JsonArray();
                for (JsonElement imageElement : seed.getAsJsonArray("images")) {
                    JsonObject image = imageElement.getAsJsonObject();
                    JsonObject o = new JsonObject();
                    o.addProperty("enabled", image.get("enabled").getAsInt());
                    o.addProperty("rank", image.get("rank").getAsInt());
                    o.addProperty("id", image.get("id").getAsInt());
                    o.addProperty("thumbnail", base64(image.get("thumbnail").getAsString()));
                    images.add(o);
                }
                category.add("images", images);
                JsonArray songs = new JsonArray();
                for (JsonElement songElement : seed.getAsJsonArray("songs")) {
                    JsonObject song = songElement.getAsJsonObject();
                    JsonObject o = new JsonObject();
                    o.addProperty("enabled", song.get("enabled").getAsInt());
                    o.addProperty("rank", song.get("rank").getAsInt());
                    o.addProperty("id", song.get("id").getAsInt());
                    o.addProperty("name", song.get("name").getAsString());
                    songs.add(o);
                }
                category.add("songs", songs);
                categories.add(category);
            }
        }
        JsonObject response = status(1);
        response.addProperty("version", version);
        response.add("categories", categories);
        json(ex, response);
    }

    /* Images newer than the client's VERSION_ID. */
    private void getLibraryImagesSummary(HttpExchange ex, Map<String, String> form) throws IOException {
        int clientVersion = intParam(form, "VERSION_ID", 0);
        int currentVersion = 0;
        JsonArray images = new JsonArray();
        for (JsonElement element : libraryImages) {
            JsonObject seed = element.getAsJsonObject();
            int version = seed.get("version").getAsInt();
            currentVersion = Math.max(currentVersion, version);
            if (version <= clientVersion)
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("cid", seed.get("cid").getAsInt());
            o.addProperty("id", seed.get("id").getAsInt());
            o.addProperty("version", version);
            o.addProperty("status", seed.get("status").getAsInt());
            images.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("current_version", currentVersion);
        data.add("images", images);
        JsonObject response = status(1);
        response.add("data", data);
        json(ex, response);
    }

    /*
     * Payment and call records
     */

    private void getPaymentProducts(HttpExchange ex) throws IOException {
        JsonObject response = status(1);
        response.add("products", products.deepCopy());
        json(ex, response);
    }

    /* The billing stand-in: it opens an order and always answers that the payment is pending. */
    private void initiatePayment(HttpExchange ex, Map<String, String> query) throws IOException {
        User user = usersByRegId.get(query.get("REGID"));
        JsonObject product = null;
        for (JsonElement element : products) {
            if (element.getAsJsonObject().get("product_id").getAsString().equals(query.get("PRODID")))
                product = element.getAsJsonObject();
        }
        String message;
        if (user == null || product == null) {
            message = "<h3>Payment could not be started</h3><p>Unknown user or product.</p>";
        } else {
            Order order = new Order();
            order.orderId = query.get("REGID");
            order.user = user;
            order.product = product;
            orders.add(order);
            message = "<h3>Payment pending</h3><p>Order " + orders.size() + ": "
                    + product.get("product_desc").getAsString() + " for Rs " + product.get("amount").getAsInt()
                    + ".</p><p>The payment has not been received yet. The credits are added once it is confirmed.</p>";
        }
        send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Payment</title></head><body>"
                + message + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void getLastCallTransactions(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonArray transactions = new JsonArray();
        for (int i = calls.size() - 1; i >= 0; i--) {
            CallRecord call = calls.get(i);
            if (!call.user.regId.equals(form.get("REG_ID")))
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("value", call.value);
            o.addProperty("balanceCredit", call.balance);
            o.addProperty("callee", call.callee);
            o.addProperty("duration", call.duration);
            o.addProperty("time", call.time);
            transactions.add(o);
        }
        JsonObject response = status(usersByRegId.containsKey(form.get("REG_ID")) ? 1 : 0);
        response.add("transactions", transactions);
        json(ex, response);
    }

    private void getCallRecordingDetails(HttpExchange ex, Map<String, String> form) throws IOException {
        for (int i = calls.size() - 1; i >= 0; i--) {
            CallRecord call = calls.get(i);
            if (call.recId == null || !call.user.regId.equals(form.get("REG_ID")))
                continue;
            JsonObject response = status(1);
            response.addProperty("recId", Integer.parseInt(call.recId));
            response.addProperty("recLink", url() + "/vfn_getVoiceRecordingAudio?REC_ID=" + call.recId);
            response.addProperty("callerId", call.user.id);
            json(ex, response);
            return;
        }
        JsonObject response = status(0);
        response.addProperty("massage", "No call recording found.");
        json(ex, response);
    }

    /*
     * Contest
     */

    private void getContestRules(HttpExchange ex, Map<String, String> query) throws IOException {
        if (!contest.get("contestId").getAsString().equals(query.get("CONTEST_ID"))) {
            json(ex, status(0));
            return;
        }
        JsonObject response = status(1);
        response.add("rules", contest.getAsJsonArray("rules").deepCopy());
        json(ex, response);
    }

    /* Most likes first, earlier submission first among equals. */
    private List<Entry> rankedEntries() {
        List<Entry> ranked = new ArrayList<>(entries);
        Collections.sort(ranked, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                if (a.likes.size() != b.likes.size())
                    return b.likes.size() - a.likes.size();
                return a.time.compareTo(b.time);
            }
        });
        return ranked;
    }

    private void getLeaderBoard(HttpExchange ex, Map<String, String> query) throws IOException {
        String regId = query.get("REG_ID");
        JsonArray contestants = new JsonArray();
        for (Entry entry : page(rankedEntries(), query)) {
            JsonObject o = new JsonObject();
            o.addProperty("Score", entry.likes.size());
            o.addProperty("RecId", entry.recId);
            o.addProperty("RecName", entry.name);
            o.addProperty("Likes", entry.likes.size());
            o.addProperty("IsLiked", entry.likes.contains(regId) ? 1 : 0);
            o.addProperty("RegId", entry.user.regId);
            o.addProperty("UserName", entry.user.name);
            o.addProperty("Image", Base64.getEncoder().encodeToString(
                    entry.user.picture != null ? entry.user.picture : defaultPicture));
            o.addProperty("SubmitTime", entry.time.substring(0, 16));
            o.addProperty("Time", entry.time);
            contestants.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("contestants", contestants);
        JsonObject response = status(1);
        response.add("data", data);
        json(ex, response);
    }

    private void getContestantDetails(HttpExchange ex, Map<String, String> query) throws IOException {
        User contestant = usersByRegId.get(query.get("CONTESTANT_ID"));
        if (contestant == null) {
            json(ex, status(0));
            return;
        }
        List<Entry> ranked = rankedEntries();
        List<Entry> own = new ArrayList<>();
        int rank = 0;
        int likes = 0;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).user != contestant)
                continue;
            if (rank == 0)
                rank = i + 1;
            likes += ranked.get(i).likes.size();
        }
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).user == contestant)
                own.add(entries.get(i));
        }
        if (own.isEmpty()) {
            JsonObject response = status(2);
            response.addProperty("name", contestant.name == null ? "" : contestant.name);
            json(ex, response);
            return;
        }
        JsonArray recordingsJson = new JsonArray();
        for (Entry entry : page(own, query)) {
            JsonObject o = new JsonObject();
            o.addProperty("Score", entry.likes.size());
            o.addProperty("RecordId", entry.recId);
            o.addProperty("Likes", entry.likes.size());
            o.addProperty("IsLiked", entry.likes.contains(query.get("REG_ID")) ? 1 : 0);
            o.addProperty("RecordName", entry.name);
            o.addProperty("Time", entry.time);
            recordingsJson.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("recordings", recordingsJson);
        JsonObject response = status(1);
        response.addProperty("score", likes);
        response.addProperty("rank", rank);
        response.addProperty("likes", likes);
        response.addProperty("name", contestant.name);
        response.add("data", data);
        json(ex, response);
    }

    /* The WAV comes as the raw body with the params in the query; without audio the app sends a form. */
    private void submitVoiceRec(HttpExchange ex, Request request) throws IOException {
        boolean hasAudio = request.query.containsKey("REG_ID");
        Map<String, String> params = hasAudio ? request.query : request.form();
        User user = usersByRegId.get(params.get("REG_ID"));
        String message = null;
        if (user == null)
            message = "Unknown user.";
        else if (!contest.get("contestId").getAsString().equals(params.get("CONTEST_ID")))
            message = "This contest is not running.";
        else if (!hasAudio || request.body.length <= 44 || !new String(request.body, 0, 4, StandardCharsets.US_ASCII).equals("RIFF"))
            message = "No recording received.";
        if (message != null) {
            JsonObject response = status(0);
            response.addProperty("message", message);
            json(ex, response);
            return;
        }
        if (user.name == null)
            user.name = params.get("USER_NAME");
        Entry entry = new Entry();
        entry.recId = String.valueOf(nextRecId++);
        entry.user = user;
        entry.name = isEmpty(params.get("REC_NAME")) ? "Recording " + entry.recId : params.get("REC_NAME");
        entry.effectId = intParam(params, "EFFECT_ID", 0);
        entry.time = now("yyyy-MM-dd HH:mm:ss.SSS");
        entries.add(entry);
        recordings.put(entry.recId, request.body);
        JsonObject response = status(1);
        response.addProperty("recId", entry.recId);
        json(ex, response);
    }

    /* ACTION_ID 1 likes, 0 takes the like back. */
    private void likeRecording(HttpExchange ex, Map<String, String> form) throws IOException {
        String regId = form.get("REG_ID");
        for (Entry entry : entries) {
            if (entry.recId.equals(form.get("REC_ID")) && usersByRegId.containsKey(regId)) {
                if ("1".equals(form.get("ACTION_ID")))
                    entry.likes.add(regId);
                else
                    entry.likes.remove(regId);
                json(ex, status(1));
                return;
            }
        }
        json(ex, status(0));
    }

    /*
     * Timeline
     */

    private void getTimeLine(HttpExchange ex, Map<String, String> query) throws IOException {
        String regId = query.get("REG_ID");
        JsonArray items = new JsonArray();
        for (Post post : page(posts, query)) {
            JsonObject o = new JsonObject();
            o.addProperty("dateTime", post.dateTime);
            o.addProperty("numComments", post.numComments);
            o.add("hashTags", post.hashTags.deepCopy());
            o.addProperty("numShares", post.numShares);
            o.addProperty("extras", false);
            o.addProperty("id", post.id);
            o.addProperty("text", post.text);
            o.addProperty("type", post.type);
            o.addProperty("numLikes", post.likes.size());
            o.addProperty("liked", post.likes.contains(regId));
            o.add("tags", post.tags.deepCopy());
            o.addProperty("numViews", post.numViews);
            o.addProperty("contentId", post.id);
            o.addProperty("contentPath", post.contentPath);
            o.addProperty("thumbnailPath", post.thumbnailPath);
            JsonObject user = new JsonObject();
            user.addProperty("userThumb", "");
            user.addProperty("userName", post.user.name == null ? "" : post.user.name);
            user.addProperty("userId", post.user.regId);
            JsonObject item = new JsonObject();
            item.add("post", o);
            item.add("user", user);
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        JsonObject response = status(1);
        response.add("data", data);
        json(ex, response);
    }

    /* ACTION_ID 1 likes, 2 takes the like back; status 1 only when that changed something. */
    private void timeLineAction(HttpExchange ex, Map<String, String> query, String body) throws IOException {
        String postId = str(JsonParser.parseString(body).getAsJsonObject(), "POST_ID", null);
        String regId = query.get("REG_ID");
        for (Post post : posts) {
            if (post.id.equals(postId) && usersByRegId.containsKey(regId)) {
                boolean changed;
                if ("1".equals(query.get("ACTION_ID")))
                    changed = post.likes.add(regId);
                else if ("2".equals(query.get("ACTION_ID")))
                    changed = post.likes.remove(regId);
                else
                    changed = false;
                json(ex, status(changed ? 1 : 0));
                return;
            }
        }
        json(ex, status(0));
    }

    private void postOnTimeLine(HttpExchange ex, Map<String, String> query, String body) throws IOException {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        User user = usersByRegId.get(query.get("REG_ID"));
        String contentPath = str(request, "CONTENT_PATH", null);
        if (user == null || isEmpty(contentPath)) {
            json(ex, status(0));
            return;
        }
        Post post = new Post();
        post.id = "n" + nextPostId++;
        post.user = user;
        post.type = str(request, "POST_TYPE", "video");
        post.text = str(request, "POST_TEXT", "");
        post.dateTime = now("yyyy-MM-dd HH:mm:ss");
        post.contentPath = contentPath;
        post.thumbnailPath = str(request, "THUMBNAIL_PATH", contentPath);
        post.hashTags = request.has("HASH_TAG") ? request.getAsJsonArray("HASH_TAG") : new JsonArray();
        post.tags = new JsonArray();
        if (request.has("ADD_TAG")) {
            for (JsonElement tag : request.getAsJsonArray("ADD_TAG")) {
                JsonObject o = new JsonObject();
                o.addProperty("name", tag.getAsString());
                o.addProperty("id", tag.getAsString());
                post.tags.add(o);
            }
        }
        posts.add(0, post);
        JsonObject response = status(1);
        response.addProperty("postId", post.id);
        json(ex, response);
    }

    /*
     * Helpers
     */

    /* FROM is a 0-based offset, SIZE a count. */
    private static <T> List<T> page(List<T> list, Map<String, String> params) {
        int from = Math.min(Math.max(intParam(params, "FROM", 0), 0), list.size());
        int size = Math.max(intParam(params, "SIZE", 10), 0);
        return list.subList(from, Math.min(from + size, list.size()));
    }

    private String base64(String relativePath) {
        try {
            return Base64.getEncoder().encodeToString(read(relativePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject status(int status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int intParam(Map<String, String> params, String key, int fallback) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String now(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static Map<String, String> parseParams(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty())
            return params;
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0)
                    params.put(URLDecoder.decode(pair, "UTF-8"), "");
                else
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /* Files go out with their Content-Length (the app's downloads need it); unknown ones get 404. */
    private static void sendFile(HttpExchange ex, String type, byte[] bytes) throws IOException {
        if (bytes == null)
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
