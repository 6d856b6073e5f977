/*
 * Posts JSON requests to the account API and keeps the token and the latest account record in
 * process-wide static state. init must run once before any request, because request, save and
 * logout use the prefs and secrets it sets. Every public call goes through the five-argument
 * request, which tries the primary origin and then the fallback origin; a 200 reply goes to save,
 * which stores any returned token and account and stamps the check time. allows and status then
 * answer from that cached record, which counts as fresh for three minutes after the stamp.
 * TOKEN_IO orders secret-store reads and writes, and the class lock guards the cached fields.
 */
package cn.norradex.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/** Account API client; feature access follows the account record returned by the server. */
final class AccountLink {
    /**
     * Tried first on every request, and reported as "origin" in snapshot.
     */
    static final String ORIGIN = "https://api.live-account.example";
    /**
     * Used only on the second attempt; connections to it get a hostname verifier that checks the
     * certificate's names instead of the URL host. The system property norradex.account.fallback
     * points it elsewhere, such as at this machine in tests.
     */
    private static final String FALLBACK_ORIGIN =
            System.getProperty("norradex.account.fallback", "https://203.0.113.10");
    private static SharedPreferences prefs;
    private static SecretStore secrets;
    /**
     * Always taken before the class lock in tokenForRequest, save and logout, so secret-store IO
     * runs outside the class lock and the two locks always nest in the same order.
     */
    private static final Object TOKEN_IO = new Object();
    /**
     * Meaningful only once tokenLoaded is true; until then signedIn relies on storedToken.
     */
    private static String cachedToken = "";
    private static boolean tokenLoaded;
    private static String deviceId = "";
    /**
     * Holds either the copy persisted by init or the last record saved from a reply; checked stays
     * 0 until save stores an account in this process, so a persisted record alone never passes
     * allows.
     */
    private static JSONObject account = new JSONObject();
    private static long checked;
    private static boolean storedToken;

    /**
     * Thrown only for non-200 replies with a non-retryable status on /api/account/live/ paths;
     * status keeps the HTTP code.
     */
    static final class LiveRejection extends IllegalArgumentException {
        final int status;

        LiveRejection(int status, String message) {
            super(message);
            this.status = status;
        }

        /**
         * True only for a 409 whose message equals one of two exact server texts; any other 409
         * text gives false.
         */
        boolean sessionEnded() {
            return status == 409 && ("直播会话已结束，请重新开始".equals(getMessage()) ||
                    "请先开始直播".equals(getMessage()));
        }

        /**
         * True only for a 409 carrying this one exact message.
         */
        boolean retryLater() {
            return status == 409 && "请稍后续期".equals(getMessage());
        }
    }

    /**
     * Runs once: a non-null prefs marks it done. The device id is generated and persisted on first
     * run and then reused. storedToken is taken from whether the "local-secrets" preferences hold
     * a non-empty "account-token", without loading the token itself.
     */
    static synchronized void init(Context context) {
        if (prefs != null) return;
        prefs = context.getSharedPreferences("account-link", Context.MODE_PRIVATE);
        secrets = new SecretStore(context);
        deviceId = prefs.getString("device", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device", deviceId).apply();
        }
        storedToken = !context.getSharedPreferences("local-secrets", Context.MODE_PRIVATE)
                .getString("account-token", "").isEmpty();
        // An unreadable persisted record leaves the empty object in place.
        try { account = new JSONObject(prefs.getString("account", "{}")); }
        catch (Exception ignored) { }
    }

    static synchronized String device() { return deviceId; }

    static synchronized boolean signedIn() { return tokenLoaded ? !cachedToken.isEmpty() : storedToken; }

    /**
     * Example: an account saved at 10_000 ms and checked at 190_000 ms has an age of 180_000,
     * which is not below the limit, so every feature is denied until a refresh. "freeVoice" also
     * needs freeVoicePolicy 1. A missing features object or key gives false.
     */
    static synchronized boolean allows(String feature) {
        return signedIn() && checked > 0 && SystemClock.elapsedRealtime() - checked < 180_000L &&
                (!"freeVoice".equals(feature) || account.optInt("freeVoicePolicy") == 1) &&
                account.optJSONObject("features") != null &&
                account.optJSONObject("features").optBoolean(feature, false);
    }

    static synchronized String status() {
        if (!signedIn()) return "请先注册或登录";
        return account.optString("status", "请刷新账号状态");
    }

    /**
     * Returns a copy made by serializing and reparsing, so callers cannot change the cached
     * record; if building it fails, the result is an empty object.
     */
    static synchronized JSONObject snapshot() {
        try {
            return new JSONObject(account.toString())
                    .put("signedIn", signedIn())
                    .put("accountStatus", status())
                    .put("origin", ORIGIN);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Sent without a token; a token or account in the reply is stored by save.
     */
    static JSONObject register(String serverUrl, String phone, String password) throws Exception {
        return request("/api/account/register", new JSONObject().put("phone", phone)
                .put("password", password), false);
    }

    static JSONObject login(String serverUrl, String phone, String password) throws Exception {
        return request("/api/account/login", new JSONObject().put("phone", phone)
                .put("password", password), false);
    }

    /**
     * Sends an empty body with the token; the account in the reply restarts the freshness window
     * used by allows.
     */
    static JSONObject refresh() throws Exception {
        return request("/api/account/me", new JSONObject(), true);
    }

    static JSONObject redeem(String code) throws Exception {
        return request("/api/account/redeem", new JSONObject().put("code", code), true);
    }

    static JSONObject order(int months) throws Exception {
        throw new IOException("请联系管理员购买时长卡，3.8元/小时");
    }

    /**
     * A heartbeat gets a 3.5 s read timeout and the shorter connect timeouts; other actions go
     * through the default path with 20 s. The action string is appended to the path as given.
     */
    static JSONObject live(String action, String sessionId, int seq) throws Exception {
        JSONObject body = new JSONObject().put("sessionId", sessionId)
                .put("deviceId", device()).put("seq", seq);
        return "heartbeat".equals(action)
                ? request("/api/account/live/heartbeat", body, true, 3500, false)
                : request("/api/account/live/" + action, body, true);
    }

    /**
     * Reads "result" from the reply; getJSONObject throws a JSONException if it is absent. The
     * read timeout is 55 s, because the path ends in "cloud".
     */
    static JSONObject cloud(String provider, String path, JSONObject body) throws Exception {
        return request("/api/account/cloud", new JSONObject().put("provider", provider)
                .put("path", path).put("body", body), true).getJSONObject("result");
    }

    /**
     * Sets preflight, so once a connection has been made, a later IO failure is not retried on the
     * fallback origin.
     */
    static JSONObject cloud(String provider, String path, JSONObject body,
            int readTimeoutMs) throws Exception {
        if (readTimeoutMs <= 0) throw new IllegalArgumentException("请求超时必须大于零");
        return request("/api/account/cloud", new JSONObject().put("provider", provider)
                .put("path", path).put("body", body), true, readTimeoutMs, true)
                .getJSONObject("result");
    }

    static JSONObject feedback(JSONObject body) throws Exception {
        return request("/api/account/feedback", body, true);
    }

    static JSONObject generateScript(JSONObject body) throws Exception {
        return request("/api/account/script/generate", body, true);
    }

    /**
     * Local state is cleared only after the server call succeeds; if request throws, the token and
     * account stay. Leaving tokenLoaded true with an empty token makes signedIn false without
     * reading storage again.
     */
    static JSONObject logout() throws Exception {
        JSONObject result = request("/api/account/logout", new JSONObject(), true);
        synchronized (TOKEN_IO) {
            secrets.clear("account-token");
            synchronized (AccountLink.class) {
                cachedToken = "";
                tokenLoaded = true;
                storedToken = false;
                account = new JSONObject();
                checked = 0;
            }
            prefs.edit().remove("account").apply();
        }
        return result;
    }

    /**
     * Example: "/api/account/script/generate" reads for 135000 ms, "/api/account/cloud" for 55000
     * ms, and every other path for 20000 ms.
     */
    private static JSONObject request(String path, JSONObject body, boolean withToken)
            throws Exception {
        int timeout = path.endsWith("script/generate") ? 135000
                : path.endsWith("cloud") ? 55000 : 20000;
        return request(path, body, withToken, timeout, false);
    }

    private static JSONObject request(String path, JSONObject body, boolean withToken,
            int readTimeoutMs, boolean preflight) throws Exception {
        boolean live = path.startsWith("/api/account/live/");
        boolean heartbeat = path.endsWith("/live/heartbeat");
        IOException firstFailure = null;
        IOException failure = null;
        // Attempt 0 uses ORIGIN and attempt 1 uses FALLBACK_ORIGIN; only IOExceptions lead to the
        // second attempt.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection conn = null;
            boolean connected = false;
            try {
                URL url = new URL((attempt == 0 ? ORIGIN : FALLBACK_ORIGIN) + path);
                conn = (HttpURLConnection) url.openConnection();
                // The fallback origin is addressed by IP, so the certificate must name the API host.
                if (attempt == 1 && conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(
                            (host, session) -> accountCertificateMatches(session));
                }
                // Example: a heartbeat waits 2500 ms and then 3500 ms to connect; any other
                // request waits 5000 ms and then 10000 ms.
                int connectTimeout = heartbeat ? (attempt == 0 ? 2500 : 3500)
                        : attempt == 0 ? 5000 : 10000;
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeoutMs);
                // Redirects are not followed, so a 3xx reply ends in the non-200 branch.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Connection", "close");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                if (withToken) {
                    // An empty token throws IllegalArgumentException, which the IOException clause
                    // does not catch, so no second attempt is made.
                    String token = tokenForRequest();
                    if (token.isEmpty()) throw new IllegalArgumentException("请先注册或登录");
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // The body is encoded once per attempt, and its exact byte length is declared
                // before writing.
                conn.setFixedLengthStreamingMode(payload.length);
                if (preflight) {
                    conn.connect();
                    connected = true;
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(payload);
                    out.flush();
                }
                int response = conn.getResponseCode();
                // Statuses of 400 and above are read from the error stream; any other status, 3xx
                // included, is read from the input stream.
                InputStream input = response >= 400 ? conn.getErrorStream() : conn.getInputStream();
                // The server's "error" field replaces the default message; an unreadable or
                // non-JSON body keeps the default.
                if (response != 200) {
                    String message = "账户服务请求失败（" + response + "）";
                    if (input != null) {
                        try {
                            String text = new String(Cloud.read(input, 2_100_000),
                                    StandardCharsets.UTF_8);
                            message = new JSONObject(text).optString("error", message);
                        } catch (IOException | JSONException ignored) {
                        }
                    }
                    // Temporary is rethrown by the first catch clause, so a retryable status is
                    // never retried against the fallback origin. On live paths the status code is
                    // prefixed to the message.
                    if (CloudRecovery.retryableStatus(response)) {
                        if (live) message = "HTTP " + response + " · " + message;
                        throw new CloudRecovery.Temporary(message);
                    }
                    // Neither exception is an IOException, so a rejection ends the loop at once.
                    if (live) throw new LiveRejection(response, message);
                    throw new IllegalArgumentException(message);
                }
                if (input == null) throw new IOException("账户服务暂时不可用（" + response + "）");
                String text = new String(Cloud.read(input, 2_100_000),
                        StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(text);
                // Saving first lets snapshot reflect the new token and account when it replaces
                // the reply's "account". A malformed 200 body throws JSONException, which this
                // loop does not catch.
                save(json);
                if (json.has("account")) json.put("account", snapshot());
                return json;
            } catch (CloudRecovery.Temporary e) {
                throw e;
            } catch (IOException e) {
                failure = e;
                if (attempt == 0) firstFailure = e;
                // Once a preflight connect succeeded, a later failure is not retried.
                if (preflight && connected) break;
            } finally {
                if (conn != null) conn.disconnect();
            }
            // The pause comes only between the two attempts; a break skips it.
            if (attempt == 0) SystemClock.sleep(300);
        }
        // Names the class of the last failure. On live paths both attempts are named, for example
        // SocketTimeoutException for the primary and UnknownHostException for the backup.
        String failureName = failure == null ? "未知错误" : failure.getClass().getSimpleName();
        if (live && firstFailure != null) {
            failureName = "主连接 " + firstFailure.getClass().getSimpleName()
                    + "，备用连接 " + failureName;
        }
        // Thrown as Temporary, so CloudRecovery.temporary classifies this offline case as
        // temporary; the last failure becomes its cause.
        IOException offline = new CloudRecovery.Temporary(
                "账户服务 HTTPS 暂不可达，请联系管理员检查接口"
                + "（" + failureName + "）");
        if (failure != null) offline.initCause(failure);
        throw offline;
    }

    /**
     * Accepts only when the leaf certificate has a subject alternative name of type 2 (a DNS name)
     * equal to the API host, ignoring case. Wildcard names do not match, and any exception gives
     * false.
     */
    private static boolean accountCertificateMatches(SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
                return false;
            }
            X509Certificate certificate = (X509Certificate) chain[0];
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            if (names == null) return false;
            for (List<?> name : names) {
                if (name.size() > 1 && Integer.valueOf(2).equals(name.get(0))
                        && "api.live-account.example".equalsIgnoreCase(String.valueOf(name.get(1)))) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }

    /**
     * Check, load, then recheck: TOKEN_IO makes a second caller wait for the first load and then
     * return the cached value. The storage read happens outside the class lock, so synchronized
     * readers such as signedIn are not held up by IO.
     */
    private static String tokenForRequest() {
        synchronized (TOKEN_IO) {
            synchronized (AccountLink.class) {
                if (tokenLoaded) return cachedToken;
            }
            // The stored token is loaded once; later requests use the cached value.
            String token = secrets.load("account-token");
            synchronized (AccountLink.class) {
                cachedToken = token;
                tokenLoaded = true;
                storedToken = !token.isEmpty();
                return cachedToken;
            }
        }
    }

    /**
     * A "token" field, even an empty one, is saved and cached, with storedToken following its
     * emptiness. An "account" replaces the cached record wholesale and stamps the check time. A
     * reply without an account leaves that stamp unchanged. The record is persisted after the
     * class lock is released.
     */
    private static void save(JSONObject json) throws Exception {
        synchronized (TOKEN_IO) {
            String token = json.has("token") ? json.getString("token") : null;
            if (token != null) secrets.save("account-token", token);
            JSONObject nextAccount = json.optJSONObject("account");
            String serializedAccount = null;
            if (nextAccount != null) serializedAccount = nextAccount.toString();
            synchronized (AccountLink.class) {
                if (token != null) {
                    cachedToken = token;
                    tokenLoaded = true;
                    storedToken = !token.isEmpty();
                }
                if (nextAccount != null) {
                    account = nextAccount;
                    checked = SystemClock.elapsedRealtime();
                }
            }
            if (serializedAccount != null) {
                prefs.edit().putString("account", serializedAccount).apply();
            }
        }
    }
}
