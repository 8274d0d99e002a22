// Stand-in for the maker's app server (/mobile/v3 API and proxy upload), which cannot be had; state lives in memory.
// Once a trip's upload is in, it writes the trip's results into the S3 stand-in's (moto_server's) results bucket.
package appserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.tools.bzip2.CBZip2InputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");
    /** moto_server, the S3 stand-in: the SDK reaches it on 443 by the test JVM's hosts file. */
    private static final String S3 = "https://127.0.0.1";
    /** Profile fields only the server sets: dates and modes behind the licence and fleet checks. */
    private static final Set<String> SERVER_FIELDS = Set.of("short_user_id", "start_recording_date",
            "expiration_date", "effective_date", "customer_mode", "customer_type",
            "get_drive_recording_schedule", "facebook_token");

    interface Handler {
        JsonElement handle(Req r);
    }

    static class Err extends RuntimeException {
        final int mStatus;
        final String mCode;

        Err(int status, String code, String message) {
            super(message);
            mStatus = status;
            mCode = code;
        }
    }

    static class Req {
        final HttpExchange mEx;
        final byte[] mRaw;
        JsonObject mBody = new JsonObject();
        JsonObject mUser;

        Req(HttpExchange ex, boolean parse) throws IOException {
            mEx = ex;
            mRaw = ex.getRequestBody().readAllBytes();
            if (parse && mRaw.length > 0) {
                byte[] b = "gzip".equalsIgnoreCase(h("Content-Encoding"))
                        ? new GZIPInputStream(new ByteArrayInputStream(mRaw)).readAllBytes() : mRaw;
                String text = new String(b, UTF_8);
                try {
                    JsonElement e = JsonParser.parseString(text);
                    if (e.isJsonObject()) {
                        mBody = e.getAsJsonObject();
                    }
                } catch (JsonParseException e) {
                    mBody.addProperty("raw", text);
                }
            }
        }

        String h(String name) {
            return mEx.getRequestHeaders().getFirst(name);
        }

        String device() {
            String d = h("X-Cmt-Deviceid");
            return d == null ? "unknown" : d;
        }

        /** Query value up to the next '&'. */
        String q(String key) {
            String query = mEx.getRequestURI().getRawQuery();
            int i = query == null ? -1 : query.indexOf(key + "=");
            if (i < 0) {
                return null;
            }
            int end = query.indexOf('&', i);
            return URLDecoder.decode(query.substring(i + key.length() + 1, end < 0 ? query.length() : end), UTF_8);
        }

        long qn(String key) {
            Matcher m = NUMBER.matcher(q(key) == null ? "" : q(key));
            return m.lookingAt() ? Long.parseLong(m.group()) : 0;
        }
    }

    private final HttpServer mServer;
    private final JsonObject mData;
    private final JsonObject mConfig;
    private final Map<String, JsonObject> mSessions = new HashMap<>();
    private final Map<String, String> mPins = new HashMap<>();
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private final List<String> mRequests = new ArrayList<>();
    private final List<Map.Entry<String, JsonObject>> mBodies = new ArrayList<>();
    private final Map<String, JsonObject> mTagLocations = new HashMap<>();
    private SSLSocketFactory mS3Tls;
    private final JsonArray mInvites = new JsonArray();
    private final Map<String, Handler> mOpen = new HashMap<>();
    private final Map<String, Handler> mAuth = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextId = 1000;

    public static void main(String[] args) throws IOException {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App server stand-in on http://127.0.0.1:" + server.getPort());
    }

    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    private AppServer(int port) throws IOException {
        mData = load("accounts.json");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mConfig = JsonParser.parseString(GSON.toJson(load("config.json"))
                .replace("${self}", "http://127.0.0.1:" + getPort())).getAsJsonObject();
        for (JsonObject a : accounts()) {
            if (!a.has("user_id")) {
                a.addProperty("user_id", UUID.randomUUID().toString());
            }
        }
        routes();
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Each request answered, as "METHOD path status". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    /** The bodies of the requests received on that endpoint, oldest first. */
    public synchronized List<JsonObject> getRequests(String name) {
        return mBodies.stream().filter(e -> e.getKey().equals(name)).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /** Uploaded files as received, keyed "userId/fileName" (device logs: user or device id). */
    public synchronized Map<String, byte[]> getUploads() {
        return Collections.unmodifiableMap(new HashMap<>(mUploads));
    }

    private static JsonObject load(String name) throws IOException {
        InputStream in = AppServer.class.getResourceAsStream(name);
        if (in == null) {
            in = Files.newInputStream(Path.of(System.getProperty("appserver.dir", "stubs/appserver/appserver"), name));
        }
        try (Reader r = new InputStreamReader(in, UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JsonElement out;
        try {
            Req r = new Req(ex, !path.equals("/upload") && !path.endsWith("/upload_device_logs"));
            if (!arr(mData, "api_keys").asList().stream().anyMatch(k -> k.getAsString().equals(r.h("X-Cmt-Api-Key")))) {
                throw new Err(401, "NOT_AUTHORIZED", "unknown api key");
            }
            String name = path.startsWith("/mobile/v3/") ? path.substring(11) : path;
            mBodies.add(Map.entry(name, r.mBody));
            Handler h = mOpen.get(name);
            if (h == null && (h = mAuth.get(name)) != null) {
                r.mUser = sessionUser(r);
                if (r.mUser == null) {
                    throw bad("NOT_AUTHORIZED", "unknown session");
                }
                device(r.mUser, r.device()).addProperty("last_request_date", now());
            }
            if (h == null) {
                throw new Err(404, "NOT_FOUND", path);
            }
            out = h.handle(r);
        } catch (Err e) {
            status = e.mStatus;
            out = o("error_code", e.mCode, "error_message", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = o("error_code", "INTERNAL_ERROR", "error_message", e.toString());
        }
        byte[] bytes = GSON.toJson(out).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        mRequests.add(ex.getRequestMethod() + " " + path + " " + status);
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    private void routes() {
        // auth / account
        mOpen.put("get_config", r -> mConfig);
        mOpen.put("login_step1", r -> {
            String email = s(r.mBody, "email");
            JsonObject a = account("email", email);
            if (a == null) {
                throw bad("UNKNOWN_EMAIL", "no account for " + email);
            }
            String pin = String.format("%06d", mRandom.nextInt(1000000));
            mPins.put(email.toLowerCase(), pin);
            System.out.println("PIN for " + email + " (account " + s(a, "account_id") + "): " + pin);
            return o("email", email);
        });
        Handler login = r -> {
            String code = s(r.mBody, "auth_code", "pin", "activation_code");
            String id = s(r.mBody, "account_id");
            JsonObject a = id != null ? account("account_id", id) : account("email", s(r.mBody, "email"));
            if (a == null && id == null && code != null) {
                // the SDK's login_step2 and activate carry only the code: the account it was sent to or belongs to
                String pinEmail = mPins.entrySet().stream().filter(e -> code.equals(e.getValue()))
                        .map(Map.Entry::getKey).findFirst().orElse(null);
                a = pinEmail != null ? account("email", pinEmail) : account("auth_code", code);
            }
            String email = a == null ? null : s(prof(a), "email");
            if (a == null || code == null) {
                throw bad("WRONG_AUTH_CODE", "unknown account");
            } else if (email != null && code.equals(mPins.get(email.toLowerCase()))) {
                mPins.remove(email.toLowerCase());
            } else if (!code.equals(s(a, "auth_code"))) {
                throw bad("WRONG_AUTH_CODE", "wrong auth code");
            }
            return loginAnswer(r, a, false);
        };
        mOpen.put("login_step2", login);
        mOpen.put("activate", login);
        mOpen.put("preactivate", r -> {
            JsonObject a = account("auth_code", s(r.mBody, "activation_code"));
            if (a == null) {
                throw bad("UNKNOWN_ACCOUNT", "no such account");
            }
            return o("account_id", s(a, "account_id"), "email", s(prof(a), "email"),
                    "first_name", s(prof(a), "first_name"), "is_registered", !b(a, "preregistered"));
        });
        mOpen.put("register", r -> {
            JsonObject a = account("email", s(r.mBody, "email"));
            if (a != null && !b(a, "preregistered")) {
                throw bad("ALREADY_REGISTERED", s(r.mBody, "email"));
            } else if (a == null) {
                a = newAccount(r.mBody);
            } else {
                merge(prof(a), r.mBody);
                a.remove("preregistered");
            }
            return loginAnswer(r, a, true);
        });
        mOpen.put("preregister", r -> {
            if (account("email", s(r.mBody, "email")) != null) {
                throw bad("ALREADY_REGISTERED", s(r.mBody, "email"));
            }
            JsonObject a = newAccount(r.mBody);
            a.addProperty("preregistered", true);
            return o("profile", prof(a));
        });
        mOpen.put("refresh_session", r -> {
            String code = s(r.mBody, "auth_code", "pin");
            JsonObject a = sessionUser(r);
            a = a != null ? a : account("auth_code", code);
            if (a == null || code == null || !code.equals(s(a, "auth_code"))) {
                throw bad("WRONG_AUTH_CODE", "wrong auth code");
            }
            mSessions.remove(r.h("X-Cmt-Session-id"));
            return o("session_id", newSession(a, r.device()));
        });
        mAuth.put("deauthorize_device", r -> {
            String dev = s(r.mBody, "device_id") == null ? r.device() : s(r.mBody, "device_id");
            String uid = s(r.mUser, "user_id");
            mSessions.values().removeIf(x -> uid.equals(s(x, "user_id")) && dev.equals(s(x, "device_id")));
            obj(r.mUser, "devices").remove(dev);
            return o("device_id", dev);
        });
        mAuth.put("get_profile", r -> prof(r.mUser));
        mAuth.put("update_profile", r -> {
            JsonObject p = prof(r.mUser);
            merge(p, r.mBody);
            if (s(r.mBody, "facebook_token", "facebook_id") != null) {
                p.addProperty("has_facebook", true);
            }
            return p;
        });
        mAuth.put("get_user_summary", r -> o("customer_mode", s(prof(r.mUser), "customer_mode"),
                "competition_mode", b(r.mUser, "competition_mode"), "trip_count", arr(r.mUser, "drives").size()));
        mAuth.put("request_quote", r -> {
            arr(r.mUser, "quote_requests").add(o("request_date", now(), "request", r.mBody));
            return o("request_date", now(), "quote_requests", arr(r.mUser, "quote_requests").size());
        });

        // social / scoring / support
        mAuth.put("get_leaderboard", r -> {
            JsonArray categories = new JsonArray();
            categories.add(board("Everyone", accounts().stream().filter(a -> a.has("score")).collect(Collectors.toList()), r.mUser));
            categories.add(board("Friends", circle(r.mUser), r.mUser));
            return o("categories", categories);
        });
        mAuth.put("get_friend_leaderboard", r -> friendBoard(r.mUser));
        mAuth.put("get_friend_requests_received", r -> received(r.mUser));
        mAuth.put("get_friend_requests_sent", r -> sent(r.mUser));
        mAuth.put("invite_friends", r -> {
            JsonObject me = r.mUser;
            JsonArray mobileTexts = new JsonArray();
            JsonArray facebookTexts = new JsonArray();
            for (JsonElement e : arr(r.mBody, "to")) {
                JsonObject t = e.getAsJsonObject();
                JsonObject to = account("email", s(t, "email"));
                to = to != null ? to : account("username", s(t, "username"));
                if (to == me) {
                    continue;
                }
                String secret = UUID.randomUUID().toString();
                String text = name(me) + " invites you to compare driving scores. Invite code: " + secret;
                mInvites.add(o("invite_id", ++mNextId, "invite_secret", secret, "state", "pending",
                        "from", sid(me), "from_email", s(prof(me), "email"), "from_name", name(me),
                        "to", to == null ? null : sid(to), "to_email", s(t, "email"), "to_mobile", s(t, "mobile"),
                        "to_name", s(t, "name") != null ? s(t, "name") : to == null ? s(t, "username") : name(to),
                        "invite_date", now(), "is_registered", to != null));
                if (s(t, "mobile") != null) {
                    mobileTexts.add(o("mobile", s(t, "mobile"), "text", text));
                }
                if (b(t, "facebook")) {
                    facebookTexts.add(o("name", name(me), "description", text, "picture", s(prof(me), "photo_url")));
                }
            }
            JsonObject res = sent(me);
            res.add("mobile_texts", mobileTexts);
            res.add("facebook_texts", facebookTexts);
            return res;
        });
        mAuth.put("accept_friend_invites", r -> answerInvites(r, true));
        mAuth.put("ignore_friend_invites", r -> answerInvites(r, false));
        mAuth.put("cancel_friend_invites", r -> {
            Set<Long> ids = numbers(r.mBody);
            for (JsonObject inv : each(mInvites)) {
                if (n(inv, "from") == sid(r.mUser) && ids.contains((long) n(inv, "invite_id")) && pending(inv)) {
                    inv.addProperty("state", "cancelled");
                }
            }
            return sent(r.mUser);
        });
        mAuth.put("delete_friends", r -> {
            for (long id : numbers(r.mBody)) {
                JsonObject friend = account("short_user_id", String.valueOf(id));
                arr(r.mUser, "friends").remove(GSON.toJsonTree(id));
                if (friend != null) {
                    arr(friend, "friends").remove(GSON.toJsonTree(sid(r.mUser)));
                }
            }
            return friendBoard(r.mUser);
        });
        mAuth.put("search_username", r -> {
            JsonObject found = account("username", s(r.mBody, "username"));
            return o("username", s(r.mBody, "username"), "available", found == null,
                    "name", found == null ? null : name(found));
        });
        mAuth.put("get_badges", r -> o("badges", arr(r.mUser, "badges")));
        mAuth.put("claim_badges", r -> {
            Set<String> handles = new HashSet<>();
            collect(r.mBody, handles);
            for (JsonObject badge : each(arr(r.mUser, "badges"))) {
                if (handles.contains(s(badge, "handle")) && !b(badge, "claimed")) {
                    badge.addProperty("claimed", true);
                    badge.addProperty("earned_date", now());
                }
            }
            return o("badges", arr(r.mUser, "badges"));
        });
        mAuth.put("get_tips", r -> o("tips", arr(r.mUser, "tips")));
        mAuth.put("get_rewards_balance", r -> o("balance", n(r.mUser, "rewards_balance"), "level", s(r.mUser, "rewards_level")));
        mAuth.put("claim_reward", r -> {
            String rewardId = s(r.mBody, "handle", "reward_id", "id");
            JsonObject item = each(arr(mData, "rewards")).stream()
                    .filter(x -> s(x, "reward_id").equals(rewardId)).findFirst().orElse(null);
            double cost = item != null ? n(item, "cost") : n(r.mBody, "amount") + n(r.mBody, "points");
            double balance = n(r.mUser, "rewards_balance");
            if (cost <= 0) {
                throw bad("UNKNOWN_REWARD", "unknown reward " + rewardId);
            } else if (cost > balance) {
                throw bad("INSUFFICIENT_BALANCE", "balance " + balance + " < " + cost);
            }
            r.mUser.addProperty("rewards_balance", balance - cost);
            arr(r.mUser, "claimed_rewards").add(o("reward_id", rewardId, "cost", cost, "claim_date", now()));
            return o("balance", balance - cost, "level", s(r.mUser, "rewards_level"), "reward_id", rewardId);
        });
        mAuth.put("email_support", r -> {
            String email = s(r.mBody, "email") != null ? s(r.mBody, "email") : s(prof(r.mUser), "email");
            arr(r.mUser, "support_messages").add(o("ticket_id", ++mNextId, "email", email,
                    "message", s(r.mBody, "message"), "date", now()));
            System.out.println("Support message from " + email + ": " + s(r.mBody, "message"));
            return o("ticket_id", mNextId);
        });

        // trips
        mAuth.put("notify_data_upload", r -> {
            int added = 0;
            for (Map.Entry<String, JsonElement> f : obj(r.mUser, "files").entrySet()) {
                JsonObject file = f.getValue().getAsJsonObject();
                if (!b(file, "notified")) {
                    file.addProperty("notified", true);
                    List<JsonObject> records = records(mUploads.get(s(r.mUser, "user_id") + "/" + f.getKey()), s(file, "content_encoding"));
                    for (Map.Entry<String, long[]> trip : trips(records).entrySet()) {
                        long seq = (long) n(r.mUser, "processing_sequence") + 1;
                        r.mUser.addProperty("processing_sequence", seq);
                        JsonObject drive = each(arr(r.mUser, "drives")).stream()
                                .filter(d -> trip.getKey().equals(s(d, "drive_id"))).findFirst().orElse(null);
                        if (drive == null) {
                            drive = o("drive_id", trip.getKey(), "start", o("ts", iso(trip.getValue()[0])));
                            arr(r.mUser, "drives").add(drive);
                            added++;
                        }
                        drive.add("end", o("ts", iso(trip.getValue()[1])));
                        drive.addProperty("processing_sequence", seq);
                        drive.addProperty("trip_state", "COMPLETE");
                        putResults(s(r.mUser, "user_id") + "/" + trip.getKey() + ".gz", seq, trip.getValue(), records);
                    }
                }
            }
            return o("new_drives", added);
        });
        mAuth.put("get_drive_list", r -> o("drives", since(arr(r.mUser, "drives"), "processing_sequence", r.qn("processing_sequence")),
                "processing_sequence", (long) n(r.mUser, "processing_sequence")));
        mAuth.put("get_drive_labels", r -> labels(r.mUser, r.qn("label_sequence")));
        mAuth.put("set_drive_labels", r -> {
            JsonObject stored = obj(r.mUser, "labels");
            for (JsonElement e : arr(r.mBody, "drive_labels")) {
                JsonObject label = e.getAsJsonObject().deepCopy();
                long seq = (long) n(r.mUser, "label_sequence") + 1;
                r.mUser.addProperty("label_sequence", seq);
                label.addProperty("label_sequence", seq);
                stored.add(s(label, "drive_id"), label);
            }
            return labels(r.mUser, (long) n(r.mBody, "label_sequence"));
        });
        mAuth.put("get_aws_tokens", r -> o("access_key", "ASIA" + token(8), "secret_key", token(20),
                "session_token", token(32), "expiration", Instant.now().plus(Duration.ofHours(1)).truncatedTo(ChronoUnit.SECONDS).toString()));
        mOpen.put("/upload", this::upload);
        mOpen.put("upload_device_logs", r -> {
            JsonObject a = sessionUser(r);
            a = a != null ? a : account("user_id", r.h("X-Cmt-Userid"));
            String name = r.q("name");
            if (name == null) {
                throw bad("BAD_REQUEST", "no name");
            }
            mUploads.put((a == null ? r.device() : s(a, "user_id")) + "/" + name, r.mRaw);
            return o("name", name, "bytes", r.mRaw.length);
        });

        // device / schedule
        mAuth.put("update_device_settings", r -> {
            JsonObject d = device(r.mUser, r.device());
            obj(r.mUser, "device_settings").add(r.device(), r.mBody);
            d.addProperty("device_nickname", s(r.mBody, "device_nickname"));
            d.addProperty("has_push_token", s(r.mBody, "push_token") != null && !s(r.mBody, "push_token").isEmpty());
            return o("devices", new ArrayList<>(obj(r.mUser, "devices").asMap().values()));
        });
        mAuth.put("get_drive_recording_schedule", r -> o("standby_time",
                b(prof(r.mUser), "get_drive_recording_schedule") ? arr(r.mUser, "standby_time") : new JsonArray()));

        // vehicles / tags
        mAuth.put("get_vehicles_v2", r -> {
            String query = r.mEx.getRequestURI().getRawQuery();
            if (query == null) {
                return o("vehicles", arr(r.mUser, "vehicles"));
            }
            List<JsonObject> found = new ArrayList<>();
            accounts().forEach(a -> found.addAll(each(arr(a, "vehicles"))));
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String v = kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
                found.removeIf(x -> !v.equalsIgnoreCase(s(x, URLDecoder.decode(kv[0], UTF_8))));
            }
            return o("vehicles", found);
        });
        Handler addVehicle = r -> {
            JsonObject v = r.mBody.deepCopy();
            v.addProperty("short_vehicle_id", ++mNextId);
            v.addProperty("vehicle_id", String.valueOf(mNextId));
            if (!v.has("primary_driver_short_user_id")) {
                v.addProperty("primary_driver_short_user_id", sid(r.mUser));
            }
            arr(r.mUser, "vehicles").add(v);
            return o("vehicles", arr(r.mUser, "vehicles"));
        };
        Handler updateVehicle = r -> {
            JsonObject v = vehicle(r);
            for (Map.Entry<String, JsonElement> e : r.mBody.entrySet()) {
                if (!e.getValue().isJsonNull() && !e.getKey().equals("short_vehicle_id") && !e.getKey().equals("vehicle_id")) {
                    v.add(e.getKey(), e.getValue());
                }
            }
            return o("vehicles", arr(r.mUser, "vehicles"));
        };
        Handler linkTag = r -> {
            JsonObject v = vehicle(r);
            String mac = s(r.mBody, "tag_mac_address");
            JsonObject tag = tag(mac);
            JsonObject holder = vehicleWithTag(mac);
            if (mac == null) {
                v.remove("tag_mac_address");
                v.addProperty("tag_is_active", false);
            } else if (tag == null) {
                throw bad("TAG_REJECTED", "UNKNOWN_TAG");
            } else if (holder != null && holder != v) {
                throw bad("TAG_REJECTED", "TAG_ALREADY_IN_USE");
            } else {
                v.addProperty("tag_mac_address", mac);
                v.addProperty("tag_link_date", now());
                v.addProperty("tag_is_active", true);
            }
            return o("short_vehicle_id", (long) n(v, "short_vehicle_id"), "tag_mac_address", mac,
                    "supports_blink", tag != null && b(tag, "supports_blink"), "supports_beep", tag != null && b(tag, "supports_beep"),
                    "instructions", tag == null ? new JsonArray() : arr(tag, "instructions"));
        };
        mAuth.put("add_vehicle_v2", addVehicle);
        mAuth.put("add_vehicle", r -> v1(addVehicle, r, true));
        mAuth.put("update_vehicle_v2", updateVehicle);
        mAuth.put("update_vehicle", r -> v1(updateVehicle, r, false));
        mAuth.put("set_vehicle_tag_v2", linkTag);
        mAuth.put("set_vehicle_tag", r -> {
            obj(r.mBody, "vehicle").add("tag_mac_address", r.mBody.remove("tag_mac_address"));
            return v1(linkTag, r, false);
        });
        mAuth.put("get_tags_link_state", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(r.mBody, "tags")) {
                String mac = e.getAsString();
                JsonObject tag = tag(mac);
                JsonObject holder = vehicleWithTag(mac);
                out.add(o("tag_mac_address", mac, "is_linked", holder != null,
                        "can_link", tag != null && (holder == null || arr(r.mUser, "vehicles").contains(holder)),
                        "supports_blink", tag != null && b(tag, "supports_blink"), "supports_beep", tag != null && b(tag, "supports_beep")));
            }
            return o("tags", out);
        });
        mAuth.put("get_tag_locations", r -> o("tags", each(arr(r.mUser, "vehicles")).stream()
                .filter(v -> s(v, "tag_mac_address") != null && mTagLocations.containsKey(s(v, "tag_mac_address").toLowerCase()))
                .map(v -> mTagLocations.get(s(v, "tag_mac_address").toLowerCase()))
                .map(fix -> {
                    JsonObject at = obj(fix, "location");
                    return o("tag_mac_address", s(fix, "tag_mac_address"), "lat", n(at, "lat"), "lon", n(at, "lon"), "epoch", (long) n(at, "epoch"));
                })
                .collect(Collectors.toList())));
        mAuth.put("get_vehicles", r -> o("vehicles", each(arr(r.mUser, "vehicles")).stream()
                .filter(v -> tag(s(v, "tag_mac_address")) != null).map(v -> {
                    JsonObject tag = tag(s(v, "tag_mac_address"));
                    return o("vehicle_id", s(v, "vehicle_id"), "tag_mac_address", s(v, "tag_mac_address"),
                            "battery_level", (long) n(tag, "battery_level"),
                            "primary_session_key", s(tag, "session_key"), "primary_session_key_hash", s(tag, "session_key_hash"),
                            "secondary_session_key", s(tag, "secondary_session_key"),
                            "secondary_session_key_hash", s(tag, "secondary_session_key_hash"));
                }).collect(Collectors.toList())));
        mAuth.put("register_tag_connection", r -> {
            JsonObject tag = knownTag(s(r.mBody, "tag_mac_address"));
            JsonObject connection = r.mBody.deepCopy();
            connection.addProperty("short_user_id", sid(r.mUser));
            connection.addProperty("date", now());
            arr(tag, "connections").add(connection);
            return o("session_key", s(tag, "session_key"), "session_key_hash", s(tag, "session_key_hash"),
                    "missing_log_chunks", new JsonArray(), "instructions", arr(tag, "instructions"));
        });
        mAuth.put("authorize_tag", r -> {
            JsonObject tag = knownTag(s(r.mBody, "tag_mac_address"));
            JsonObject holder = vehicleWithTag(s(r.mBody, "tag_mac_address"));
            if (holder != null && !arr(r.mUser, "vehicles").contains(holder)) {
                throw bad("TAG_REJECTED", "TAG_ALREADY_IN_USE");
            }
            return o("session_key", s(tag, "session_key"), "session_key_hash", s(tag, "session_key_hash"),
                    "instructions", arr(tag, "instructions"));
        });
        mAuth.put("get_tag_company_id", r -> o("tag_company_id", (long) n(knownTag(r.q("tag_mac_address")), "tag_company_id")));

        // safety / tracking
        mAuth.put("impact_alert", r -> {
            JsonObject alert = r.mBody.deepCopy();
            alert.addProperty("received_date", now());
            arr(r.mUser, "impact_alerts").add(alert);
            return o("cmt_verified", n(r.mBody, "planar_magnitude") >= n(mData, "impact_min_magnitude"),
                    "impact_id", arr(r.mUser, "impact_alerts").size());
        });
        Handler track = r -> {
            JsonObject fix = r.mBody.deepCopy();
            fix.addProperty("short_user_id", sid(r.mUser));
            fix.addProperty("received_date", now());
            arr(r.mUser, "locations").add(fix);
            if (s(fix, "tag_mac_address") != null) {
                mTagLocations.put(s(fix, "tag_mac_address").toLowerCase(), fix);
            }
            return new JsonObject();
        };
        mAuth.put("post_tag_location", track);
        mAuth.put("post_driver_location", track);
        mAuth.put("stolen_vehicle_alert", r -> {
            for (JsonElement e : arr(r.mBody, "alerts")) {
                arr(r.mUser, "svr_alerts").add(e);
            }
            return o("alerts", arr(r.mUser, "svr_alerts").size());
        });
    }

    private JsonElement upload(Req r) {
        JsonObject a = sessionUser(r);
        a = a != null ? a : account("user_id", r.h("X-Cmt-Userid"));
        String name = r.q("filename");
        if (a == null) {
            throw bad("NOT_AUTHORIZED", "unknown user");
        } else if (name == null) {
            throw bad("BAD_REQUEST", "no filename");
        } else if (obj(a, "files").has(name)) {
            throw new Err(409, "ALREADY_UPLOADED", name);
        }
        mUploads.put(s(a, "user_id") + "/" + name, r.mRaw);
        obj(a, "files").add(name, o("device_id", r.device(), "bytes", r.mRaw.length,
                "content_encoding", r.h("Content-Encoding"), "token", r.q("token"), "upload_date", now()));
        device(a, r.device()).addProperty("last_upload_date", now());
        return o("filename", name, "bytes", r.mRaw.length);
    }

    /** The uploaded file's records, one JSON object a line. */
    private static List<JsonObject> records(byte[] raw, String encoding) {
        List<JsonObject> records = new ArrayList<>();
        try (InputStream in = new ByteArrayInputStream(raw == null ? new byte[0] : raw)) {
            InputStream data = "gzip".equals(encoding) ? new GZIPInputStream(in)
                    : "bzip2".equals(encoding) && in.skip(2) == 2 ? new CBZip2InputStream(in) : in;
            for (String line : new String(data.readAllBytes(), UTF_8).split("\n")) {
                JsonElement e = line.isBlank() ? null : JsonParser.parseString(line);
                if (e != null && e.isJsonObject()) {
                    records.add(e.getAsJsonObject());
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("unreadable upload: " + e);
        }
        return records;
    }

    /** Each drive_id of the records' start_stop, with its first and last ts (ms). */
    private static Map<String, long[]> trips(List<JsonObject> records) {
        Map<String, long[]> trips = new HashMap<>();
        for (JsonObject record : records) {
            JsonObject ss = record.getAsJsonObject("start_stop");
            if (ss != null && s(ss, "drive_id") != null) {
                long ts = (long) n(ss, "ts");
                trips.merge(s(ss, "drive_id"), new long[]{ts, ts}, (a, x) -> new long[]{Math.min(a[0], ts), Math.max(a[1], ts)});
            }
        }
        return trips;
    }

    /**
     * Writes a trip's results, gzip JSON in the shape the SDK's S3TripDownloader and MapDataReader
     * read, under key in the results bucket of moto_server (the S3 stand-in) through S3's REST API:
     * the waypoints are the records' locations within the trip's span.
     */
    private void putResults(String key, long sequence, long[] span, List<JsonObject> records) {
        JsonArray waypoints = new JsonArray();
        for (JsonObject record : records) {
            JsonObject loc = record.getAsJsonObject("loc");
            if (loc != null && n(loc, "ts") >= span[0] && n(loc, "ts") <= span[1]) {
                waypoints.add(o("lat", n(loc, "lat"), "lon", n(loc, "lon"), "ts", iso((long) n(loc, "ts"))));
            }
        }
        JsonObject results = o("processing_sequence", sequence, "start_ts", iso(span[0]), "end_ts", iso(span[1]),
                "waypoints", waypoints, "events", new JsonArray());
        String bucket = S3 + "/cmt-" + s(mConfig, "aws_token") + "-mobile-results";
        try {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(GSON.toJson(results).getBytes(UTF_8));
            }
            s3Put(bucket, null);
            s3Put(bucket + "/" + key, gz.toByteArray());
        } catch (IOException | GeneralSecurityException e) {
            System.out.println("results of " + key + " not written: " + e);
        }
    }

    /** TLS trusting moto_server's certificate from the test resources' trust store, loaded once. */
    private synchronized SSLSocketFactory s3Tls() throws IOException, GeneralSecurityException {
        if (mS3Tls == null) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = AppServer.class.getResourceAsStream("/s3/trust.p12")) {
                trust.load(in, "standin".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            mS3Tls = tls.getSocketFactory();
        }
        return mS3Tls;
    }

    /** One PUT to moto_server. */
    private void s3Put(String url, byte[] body) throws IOException, GeneralSecurityException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(s3Tls());
        c.setRequestMethod("PUT");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.getOutputStream().write(body);
        }
        if (c.getResponseCode() != 200) {
            throw new IOException("PUT " + url + " -> " + c.getResponseCode());
        }
    }

    // ---- accounts and sessions

    private List<JsonObject> accounts() {
        return each(mData.getAsJsonArray("accounts"));
    }

    /** The account whose own field or profile field equals value, ignoring case. */
    private JsonObject account(String key, String value) {
        return value == null ? null : accounts().stream()
                .filter(a -> value.equalsIgnoreCase(s(a, key)) || value.equalsIgnoreCase(s(prof(a), key)))
                .findFirst().orElse(null);
    }

    private JsonObject sessionUser(Req r) {
        JsonObject session = mSessions.get(r.h("X-Cmt-Session-id"));
        return session == null ? null : account("user_id", s(session, "user_id"));
    }

    private String newSession(JsonObject a, String dev) {
        String uid = s(a, "user_id");
        mSessions.values().removeIf(x -> uid.equals(s(x, "user_id")) && dev.equals(s(x, "device_id")));
        String id = UUID.randomUUID().toString();
        mSessions.put(id, o("user_id", uid, "device_id", dev));
        device(a, dev).addProperty("authorized_date", now());
        return id;
    }

    private JsonObject loginAnswer(Req r, JsonObject a, boolean isNew) {
        return o("user_id", s(a, "user_id"), "session_id", newSession(a, r.device()), "is_new_user", isNew, "profile", prof(a));
    }

    private JsonObject newAccount(JsonObject body) {
        JsonObject a = new JsonObject();
        JsonObject p = obj(a, "profile");
        merge(p, body);
        p.addProperty("short_user_id", ++mNextId);
        p.addProperty("start_recording_date", now());
        p.addProperty("expiration_date", Instant.now().plus(Duration.ofDays((long) n(mData, "trial_days")))
                .truncatedTo(ChronoUnit.SECONDS).toString());
        p.addProperty("customer_mode", "TRIAL_USER");
        a.addProperty("account_id", "A" + mNextId);
        a.addProperty("auth_code", String.format("%06d", mRandom.nextInt(1000000)));
        a.addProperty("user_id", UUID.randomUUID().toString());
        mData.getAsJsonArray("accounts").add(a);
        System.out.println("New account " + s(a, "account_id") + " auth code " + s(a, "auth_code"));
        return a;
    }

    private static void merge(JsonObject profile, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getValue().isJsonNull() && !SERVER_FIELDS.contains(e.getKey())) {
                profile.add(e.getKey(), e.getValue());
            }
        }
    }

    private static JsonObject device(JsonObject a, String id) {
        JsonObject d = obj(obj(a, "devices"), id);
        d.addProperty("device_id", id);
        return d;
    }

    private static JsonObject prof(JsonObject a) {
        return obj(a, "profile");
    }

    private static long sid(JsonObject a) {
        return (long) n(prof(a), "short_user_id");
    }

    private static String name(JsonObject a) {
        String first = s(prof(a), "first_name");
        String last = s(prof(a), "last_name");
        return first == null ? s(prof(a), "username") : last == null ? first : first + " " + last;
    }

    // ---- friends and boards

    private List<JsonObject> friends(JsonObject me) {
        return arr(me, "friends").asList().stream().map(id -> account("short_user_id", id.getAsString()))
                .filter(a -> a != null).collect(Collectors.toList());
    }

    private List<JsonObject> circle(JsonObject me) {
        List<JsonObject> list = friends(me);
        list.add(me);
        return list;
    }

    private JsonObject board(String title, List<JsonObject> members, JsonObject me) {
        members.sort(Comparator.comparingDouble(a -> -n(a, "score")));
        JsonArray top = new JsonArray();
        JsonObject mine = null;
        for (int i = 0; i < members.size(); i++) {
            JsonObject a = members.get(i);
            JsonObject e = o("rank", i + 1, "name", name(a), "score", n(a, "score"), "distance", n(a, "distance_km"),
                    "state", s(a, "state"), "is_you", a == me, "photo_url", s(prof(a), "photo_url"),
                    "friend_id", sid(a), "team", s(a, "team"),
                    "badges", each(arr(a, "badges")).stream().filter(x -> b(x, "claimed")).collect(Collectors.toList()));
            top.add(e);
            mine = a == me ? e : mine;
        }
        return o("title", title, "nav_label", title, "count", members.size(), "user_rank", mine, "top_users", top);
    }

    private JsonObject friendBoard(JsonObject me) {
        JsonObject board = board("Friends", circle(me), me);
        JsonArray friends = new JsonArray();
        for (JsonObject e : each(board.getAsJsonArray("top_users"))) {
            JsonObject a = account("short_user_id", s(e, "friend_id"));
            if (a != me) {
                JsonObject f = e.deepCopy();
                String email = s(prof(a), "email");
                f.addProperty("email", email);
                f.addProperty("ehash", email == null ? null : md5(email.trim().toLowerCase()));
                f.addProperty("gender", s(prof(a), "gender"));
                friends.add(f);
            }
        }
        JsonArray categories = new JsonArray();
        categories.add(board);
        return o("friends", friends, "categories", categories);
    }

    private static boolean pending(JsonObject invite) {
        return "pending".equals(s(invite, "state"));
    }

    private JsonObject sent(JsonObject me) {
        return o("requests_sent", each(mInvites).stream().filter(i -> n(i, "from") == sid(me) && pending(i))
                .map(i -> pick(i, "to_name", "to_email", "to_mobile", "to_facebook_id", "invite_date", "invite_id", "is_registered"))
                .collect(Collectors.toList()));
    }

    private JsonObject received(JsonObject me) {
        return o("requests_received", each(mInvites).stream().filter(i -> n(i, "to") == sid(me) && pending(i))
                .map(i -> pick(i, "from_email", "from_name", "invite_date", "invite_id"))
                .collect(Collectors.toList()));
    }

    private JsonElement answerInvites(Req r, boolean accept) {
        JsonObject me = r.mUser;
        boolean found = false;
        for (JsonElement e : arr(r.mBody, "invites")) {
            JsonObject answer = e.getAsJsonObject();
            for (JsonObject inv : each(mInvites)) {
                boolean mine = n(inv, "to") == sid(me) && n(answer, "invite_id") == n(inv, "invite_id");
                boolean bySecret = s(answer, "invite_secret") != null && s(answer, "invite_secret").equals(s(inv, "invite_secret"));
                if (pending(inv) && n(inv, "from") != sid(me) && (mine || bySecret)) {
                    found = true;
                    inv.addProperty("state", accept ? "accepted" : "ignored");
                    inv.addProperty("to", sid(me));
                    JsonObject from = account("short_user_id", s(inv, "from"));
                    if (accept && from != null && !arr(me, "friends").contains(GSON.toJsonTree(sid(from)))) {
                        arr(me, "friends").add(sid(from));
                        arr(from, "friends").add(sid(me));
                    }
                }
            }
        }
        if (!found) {
            throw bad("UNKNOWN_INVITE", "no pending invite " + r.mBody);
        }
        return received(me);
    }

    // ---- trips, vehicles, tags

    private static List<JsonObject> since(JsonArray items, String key, long sequence) {
        return each(items).stream().filter(x -> n(x, key) > sequence).collect(Collectors.toList());
    }

    private static JsonObject labels(JsonObject user, long sequence) {
        JsonArray all = new JsonArray();
        obj(user, "labels").asMap().values().forEach(all::add);
        return o("label_sequence", (long) n(user, "label_sequence"), "drive_labels", since(all, "label_sequence", sequence));
    }

    private JsonObject vehicle(Req r) {
        String id = s(r.mBody, "short_vehicle_id", "vehicle_id");
        return each(arr(r.mUser, "vehicles")).stream()
                .filter(v -> id != null && (id.equals(s(v, "short_vehicle_id")) || id.equals(s(v, "vehicle_id"))))
                .findFirst().orElseThrow(() -> bad("UNKNOWN_VEHICLE", "no vehicle " + id));
    }

    /** A v1 request carries the whole vehicle (set_vehicle_tag the tag MAC beside it) and gets back the vehicle as stored. */
    private JsonObject v1(Handler h, Req r, boolean added) {
        r.mBody = obj(r.mBody, "vehicle").deepCopy();
        h.handle(r);
        JsonArray vehicles = arr(r.mUser, "vehicles");
        return o("vehicle", added ? vehicles.get(vehicles.size() - 1) : vehicle(r));
    }

    private JsonObject vehicleWithTag(String mac) {
        return accounts().stream().flatMap(a -> each(arr(a, "vehicles")).stream())
                .filter(v -> mac != null && mac.equalsIgnoreCase(s(v, "tag_mac_address"))).findFirst().orElse(null);
    }

    private JsonObject tag(String mac) {
        return each(arr(mData, "tags")).stream()
                .filter(t -> mac != null && mac.equalsIgnoreCase(s(t, "tag_mac_address"))).findFirst().orElse(null);
    }

    private JsonObject knownTag(String mac) {
        JsonObject tag = tag(mac);
        if (tag == null) {
            throw bad("TAG_REJECTED", "UNKNOWN_TAG");
        }
        return tag;
    }

    // ---- JSON helpers

    private static Err bad(String code, String message) {
        return new Err(400, code, message);
    }

    private static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
            }
        }
        return o;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (from.has(k)) {
                o.add(k, from.get(k));
            }
        }
        return o;
    }

    /** The first of the keys that holds a plain value, as text. */
    private static String s(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o == null ? null : o.get(k);
            if (e != null && e.isJsonPrimitive()) {
                return e.getAsString();
            }
        }
        return null;
    }

    private static double n(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : 0;
    }

    private static boolean b(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static JsonArray arr(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonArray)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static JsonObject obj(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonObject)) {
            o.add(key, new JsonObject());
        }
        return o.getAsJsonObject(key);
    }

    private static List<JsonObject> each(JsonArray a) {
        return a.asList().stream().map(JsonElement::getAsJsonObject).collect(Collectors.toList());
    }

    /** Every number anywhere in the body: the ids a request names, whatever its field names. */
    private static Set<Long> numbers(JsonElement e) {
        Set<String> all = new HashSet<>();
        collect(e, all);
        return all.stream().filter(x -> NUMBER.matcher(x).matches()).map(Long::valueOf).collect(Collectors.toSet());
    }

    private static void collect(JsonElement e, Set<String> out) {
        if (e.isJsonPrimitive()) {
            out.add(e.getAsString());
        } else if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> collect(x, out));
        } else if (e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(x -> collect(x.getValue(), out));
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return String.format("%0" + bytes * 2 + "X", new BigInteger(1, b));
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return iso(System.currentTimeMillis());
    }

    private static String iso(long ms) {
        return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
