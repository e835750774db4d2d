// Stand-in for the game platform's HTTP server: plain in-memory data for the example and tests, not the real service.
package com.sybenex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small HTTP server on 127.0.0.1 that answers the SDK's platform API from memory. Tests and the
 * example set up the data the real service would hold (web logins, Facebook links, friends,
 * campaigns) and read back what arrived (logs, payments, devices, messages). JWT signatures are
 * not checked.
 */
public class PlatformServer {
    public static final int UNKNOWN_SESSION = 3101;
    public static final int SESSION_EXPIRED = 3325;
    public static final int UNKNOWN_TOKEN = 3330;
    public static final int PAYMENT_ERROR = 3501;

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, String> mUsers = new HashMap<>();
    private final Map<String, String> mGuestTokens = new HashMap<>();
    private final Map<String, String> mAuthnTokens = new HashMap<>();
    private final Set<String> mAppTokens = new HashSet<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, List<JSONObject>> mCampaigns = new HashMap<>();
    private final Map<String, JSONObject> mPayments = new LinkedHashMap<>();
    private final List<JSONObject> mCompletions = new ArrayList<>();
    private final List<JSONObject> mLogs = new ArrayList<>();
    private final List<String> mDevices = new ArrayList<>();
    private final List<JSONObject> mMessages = new ArrayList<>();
    private int mNextPaymentId = 1;

    private static class Account {
        String id;
        String guestKey;
        String facebookUserId;
        String facebookCode;
        String facebookAccessToken;
        List<JSONObject> friends = new ArrayList<>();
        List<JSONObject> facebookFriends = new ArrayList<>();
    }

    private static class Session {
        String token;
        String secret;
        String accountId;
        boolean expired;
    }

    private static class NpError extends Exception {
        final int code;

        NpError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    public PlatformServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange(exchange);
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Starts a server on a free port. */
    public static PlatformServer start() {
        try {
            return new PlatformServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // ---- setup: data the real service would hold ----

    /** Registers the named user if new and answers a fresh single-use authn token for it. */
    public synchronized String webLogin(String userName) {
        String accountId = mUsers.get(userName);
        if (accountId == null) {
            accountId = newAccount().id;
            mUsers.put(userName, accountId);
        }
        String token = newToken();
        mAuthnTokens.put(token, accountId);
        return token;
    }

    public synchronized void linkFacebook(String gameAccountId, String facebookUserId, String oauthCode, String facebookAccessToken) {
        Account account = account(gameAccountId);
        account.facebookUserId = facebookUserId;
        account.facebookCode = oauthCode;
        account.facebookAccessToken = facebookAccessToken;
    }

    public synchronized void addFriend(String gameAccountId, JSONObject friend) {
        account(gameAccountId).friends.add(friend);
    }

    public synchronized void addFacebookFriend(String gameAccountId, JSONObject friend) {
        account(gameAccountId).facebookFriends.add(friend);
    }

    public synchronized void addCampaign(String place, JSONObject campaign) {
        List<JSONObject> list = mCampaigns.get(place);
        if (list == null) {
            list = new ArrayList<>();
            mCampaigns.put(place, list);
        }
        list.add(campaign);
    }

    /** The session answers 3325 until it is refreshed. */
    public synchronized void expireSession(String session) {
        mSessions.get(session).expired = true;
    }

    /** The session answers 3101 from now on. */
    public synchronized void dropSession(String session) {
        mSessions.remove(session);
    }

    // ---- reads: what arrived ----

    public synchronized String gameAccountIdOf(String session) {
        Session s = mSessions.get(session);
        return s == null ? null : s.accountId;
    }

    /** Each log object received, in order. */
    public synchronized List<JSONObject> logs() {
        return new ArrayList<>(mLogs);
    }

    /** Pay-try parameters plus "payment_id" and "status" ("tried", "completed" or "failed"). */
    public synchronized List<JSONObject> payments() {
        return new ArrayList<>(mPayments.values());
    }

    /** Pay-complete parameters as received, "command" included. */
    public synchronized List<JSONObject> completions() {
        return new ArrayList<>(mCompletions);
    }

    /** Registered device tokens. */
    public synchronized List<String> devices() {
        return new ArrayList<>(mDevices);
    }

    public synchronized List<JSONObject> messages() {
        return new ArrayList<>(mMessages);
    }

    // ---- HTTP ----

    private void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String body = read(exchange.getRequestBody());
            JSONObject params = new JSONObject();
            String token = null;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                token = auth.substring(7);
            } else if (auth != null && auth.startsWith("JWT ")) {
                // claims are read without checking the signature
                String[] parts = auth.substring(4).split("\\.");
                if (parts.length > 1) {
                    JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), "UTF-8"));
                    token = claims.optString("access_token", null);
                    JSONObject request = claims.optJSONObject("request");
                    if (request != null) {
                        params = request;
                    }
                }
            }
            if (body.trim().length() > 0) {
                JSONObject json = new JSONObject(body);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, json.get(key));
                }
            }
            JSONObject result;
            synchronized (this) {
                result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), params, token);
            }
            if (result == null) {
                status = 404;
                answer = "{}";
            } else {
                answer = result.toString();
            }
        } catch (NpError e) {
            status = 500;
            answer = "{\"error\":" + e.code + ",\"text\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            answer = "{\"text\":" + JSONObject.quote(e.toString()) + "}";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Answers the JSON body, or null for an unknown path. */
    private JSONObject route(String method, String path, Map<String, String> query, JSONObject params, String token) throws Exception {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        boolean delete = "DELETE".equals(method);
        String[] m;
        if (post && path.equals("/np/v1/sessions/guest_token")) {
            Account account = newAccount();
            account.guestKey = newToken();
            String guestToken = newToken();
            mGuestTokens.put(guestToken, account.id);
            return json("authn_token", guestToken);
        }
        if (post && path.equals("/np/v1/sessions/sessions;token")) {
            String authnToken = params.optString("authn_token");
            String accountId = "guest".equals(params.optString("auth_provider_code"))
                    ? mGuestTokens.get(authnToken) : mAuthnTokens.remove(authnToken);
            if (accountId == null) {
                throw new NpError(UNKNOWN_TOKEN, "unknown authn token");
            }
            Session s = newSession(accountId);
            return json("game_account_id", accountId, "session", s.token, "session_secret", s.secret);
        }
        if (post && path.equals("/np/v1/sessions/authn_token")) {
            String authnToken = newToken();
            mAuthnTokens.put(authnToken, session(token).accountId);
            return json("authn_token", authnToken);
        }
        if (post && path.equals("/np/v1/oauth2/token")) {
            String appToken = newToken();
            mAppTokens.add(appToken);
            return json("access_token", appToken);
        }
        if (post && (m = match("/np/v1/sessions/([^/]+)/access_token", path)) != null) {
            Account account = mAccounts.get(session(m[0]).accountId);
            if (!"facebook".equals(params.optString("auth_provider_code")) || account.facebookCode == null) {
                throw new NpError(UNKNOWN_TOKEN, "no linked account");
            }
            return json("type", "code", "token", account.facebookCode);
        }
        if ((m = match("/np/v1/sessions/([^/]+)", path)) != null) {
            if (get) {
                session(m[0]);
                return new JSONObject();
            }
            if (delete) {
                session(m[0]);
                mSessions.remove(m[0]);
                return new JSONObject();
            }
            if (post) {
                Session old = mSessions.get(m[0]);
                if (old == null || !old.secret.equals(params.optString("session_secret"))) {
                    throw new NpError(UNKNOWN_SESSION, "unknown session");
                }
                mSessions.remove(old.token);
                Session s = newSession(old.accountId);
                return json("session", s.token, "session_secret", s.secret);
            }
        }
        if (get && path.equals("/np/v1/users/me")) {
            Account account = mAccounts.get(session(token).accountId);
            String provider = query.get("auth_provider_code");
            String key = "guest".equals(provider) ? account.guestKey
                    : "facebook".equals(provider) ? account.facebookUserId : null;
            JSONArray accounts = new JSONArray();
            if (key != null) {
                JSONObject app = json("external_user_app_key", key);
                accounts.put(json("auth_provider_code", provider, "external_account_apps", new JSONArray().put(app)));
            }
            return json("external_accounts", accounts);
        }
        if (get && (m = match("/np/v1/friends/([^/]+)/friends", path)) != null) {
            session(token);
            return page(account(m[0]).friends, query);
        }
        if (get && (m = match("/np/v1/friends/([^/]+)/facebook/friends", path)) != null) {
            session(token);
            Account account = account(m[0]);
            if (account.facebookAccessToken == null || !account.facebookAccessToken.equals(query.get("access_token"))) {
                throw new NpError(UNKNOWN_TOKEN, "unknown facebook access token");
            }
            return page(account.facebookFriends, query);
        }
        if (get && match("/map/v1/campaigns/([^/]+)", path) != null) {
            appOrSession(token);
            String except = query.get("except");
            List<String> excluded = except == null ? new ArrayList<String>() : Arrays.asList(except.split(","));
            JSONArray campaigns = new JSONArray();
            List<JSONObject> list = mCampaigns.get(query.get("place"));
            if (list != null) {
                for (JSONObject campaign : list) {
                    if (!excluded.contains(campaign.optString("id"))) {
                        campaigns.put(campaign);
                    }
                }
            }
            return json("campaigns", campaigns);
        }
        if (post && match("/map/v1/logs/([^/]+)/logs", path) != null) {
            appOrSession(token);
            JSONArray logs = params.getJSONArray("log");
            for (int i = 0; i < logs.length(); i++) {
                mLogs.add(logs.getJSONObject(i));
            }
            return new JSONObject();
        }
        if (post && path.equals("/np/v1/payments/mobile/payment")) {
            session(token);
            String paymentId = String.valueOf(mNextPaymentId++);
            params.put("payment_id", paymentId);
            params.put("status", "tried");
            mPayments.put(paymentId, params);
            return json("payment_id", paymentId);
        }
        if (post && path.equals("/np/v1/payments/mobile/payment/complete")) {
            session(token);
            JSONObject data = params.getJSONObject("payment_data");
            JSONObject purchase = new JSONObject(data.getString("purchase_data"));
            String paymentId = "1".equals(params.optString("command"))
                    ? data.optString("payment_id") : purchase.optString("developerPayload");
            JSONObject payment = mPayments.get(paymentId);
            if (payment == null || !payment.optString("pg_goods_key").equals(purchase.optString("productId"))) {
                throw new NpError(PAYMENT_ERROR, "unknown payment or goods key mismatch");
            }
            mCompletions.add(params);
            payment.put("status", "completed");
            JSONObject answer = new JSONObject();
            for (String key : new String[]{"payment_id", "payment_request_data", "pg_goods_key", "pg_goods_name", "pg_goods_type"}) {
                answer.putOpt(key, payment.opt(key));
            }
            answer.put("pg_payment_key", purchase.optString("orderId"));
            return answer;
        }
        if (post && (m = match("/np/v1/payments/mobile/payment/([^/]+)/fail", path)) != null) {
            session(token);
            JSONObject payment = mPayments.get(m[0]);
            if (payment != null) {
                payment.put("status", "failed");
            }
            return new JSONObject();
        }
        if (post && path.equals("/np/v1/users/user/devices")) {
            session(token);
            String deviceToken = params.getString("device_token");
            if (!mDevices.contains(deviceToken)) {
                mDevices.add(deviceToken);
            }
            return new JSONObject();
        }
        if (delete && path.equals("/np/v1/users/user/device")) {
            session(token);
            mDevices.remove(params.optString("device_token"));
            return new JSONObject();
        }
        if (post && path.equals("/np/v1/users/user/device/message")) {
            session(token);
            mMessages.add(params);
            return new JSONObject();
        }
        return null;
    }

    // ---- helpers ----

    private Session session(String token) throws NpError {
        Session s = token == null ? null : mSessions.get(token);
        if (s == null) {
            throw new NpError(UNKNOWN_SESSION, "unknown session");
        }
        if (s.expired) {
            throw new NpError(SESSION_EXPIRED, "session expired");
        }
        return s;
    }

    private void appOrSession(String token) throws NpError {
        if (!mAppTokens.contains(token)) {
            session(token);
        }
    }

    private Session newSession(String accountId) {
        Session s = new Session();
        s.token = newToken();
        s.secret = newToken();
        s.accountId = accountId;
        mSessions.put(s.token, s);
        return s;
    }

    private Account newAccount() {
        return account(UUID.randomUUID().toString().toUpperCase());
    }

    /** The account with this id, created empty if new. */
    private Account account(String id) {
        Account account = mAccounts.get(id);
        if (account == null) {
            account = new Account();
            account.id = id;
            mAccounts.put(id, account);
        }
        return account;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** page_index starts at 1. With no friends at all, game_friends is left out. */
    private static JSONObject page(List<JSONObject> all, Map<String, String> query) throws Exception {
        int index = Integer.parseInt(query.get("page_index"));
        int size = Integer.parseInt(query.get("page_size"));
        JSONArray friends = new JSONArray();
        for (int i = (index - 1) * size; i < Math.min(all.size(), index * size); i++) {
            friends.put(all.get(i));
        }
        return all.isEmpty() ? json("total_count", 0) : json("total_count", all.size(), "game_friends", friends);
    }

    private static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    /** The groups of the whole-path match, or null. */
    private static String[] match(String regex, String path) {
        Matcher matcher = Pattern.compile(regex).matcher(path);
        if (!matcher.matches()) {
            return null;
        }
        String[] groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = matcher.group(i + 1);
        }
        return groups;
    }

    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
