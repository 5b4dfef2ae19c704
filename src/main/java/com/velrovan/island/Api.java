/*
 * Talks to the app's JSON backend over HttpURLConnection and keeps its settings in the private
 * "settings" preferences. Each call builds a URL from base() plus a path. The URL then goes
 * through request() or one of the download helpers, which retry once on https when a first attempt
 * on http throws. JSON replies come back unchanged from getJson/postJson and are read with isOk,
 * data and msg. The business methods combine these and swap a missing "data" for an empty object
 * or array. The static httpFallback flag is read before each JSON request and written after a
 * successful retry in request() or download().
 */
package com.velrovan.island;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** 远程API客户端，基于HttpURLConnection。 */
public final class Api {
    /**
     * Used when the stored api_base is missing or blank.
     */
    public static final String DEFAULT_BASE = "https://api.example/app";
    /**
     * Timeouts in milliseconds; JSON requests and fetchBytes use both, while downloadOnce keeps
     * this connect timeout but uses a 20000 ms read timeout.
     */
    private static final int CONNECT_TIMEOUT = 9000;
    private static final int READ_TIMEOUT = 12000;
    /**
     * volatile because requests can run on several threads; when true, request() switches an https
     * URL to http before the first attempt.
     */
    private static volatile boolean httpFallback = false;

    private Api() {}

    // ==================== 配置 ====================
    public static SharedPreferences prefs(Context c) {
        // The API base and the device ID are both stored in this one private preferences file.
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Trims the value and strips every trailing slash, so a path can be added with a single "/";
     * e.g. a stored "  x/app// " becomes "x/app".
     */
    public static String base(Context c) {
        String b = prefs(c).getString("api_base", DEFAULT_BASE);
        if (b == null || b.trim().length() == 0) b = DEFAULT_BASE;
        b = b.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    /**
     * null resets to the default; a blank value is stored as it is, and base() maps it back to the
     * default.
     */
    public static void setBase(Context c, String v) {
        prefs(c).edit().putString("api_base", v == null ? DEFAULT_BASE : v.trim()).apply();
    }

    /**
     * Returns the cached ID and builds a new one only when the stored value is missing or shorter
     * than 8 characters. The ID is "D" plus the hex hashCodes of ANDROID_ID|MODEL|BRAND, with and
     * without a suffix. The same inputs therefore give the same ID again after the preference is
     * cleared. A failed ANDROID_ID lookup just leaves that part empty.
     */
    public static String deviceId(Context c) {
        SharedPreferences p = prefs(c);
        String d = p.getString("device_id", "");
        if (d == null || d.length() < 8) {
            String a = "";
            try { a = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); }
            catch (Exception ignored) { }
            if (a == null) a = "";
            String raw = a + "|" + Build.MODEL + "|" + Build.BRAND;
            d = "D" + Integer.toHexString(raw.hashCode()) + Integer.toHexString((raw + "#island").hashCode());
            // apply() writes asynchronously, but later reads in this process already see the new
            // value.
            p.edit().putString("device_id", d).apply();
        }
        return d;
    }

    /**
     * Brand and model, trimmed and cut to 60 characters; a null part is treated as empty.
     */
    public static String model() {
        String m = ((Build.BRAND == null ? "" : Build.BRAND) + " " + (Build.MODEL == null ? "" : Build.MODEL)).trim();
        return m.length() > 60 ? m.substring(0, 60) : m;
    }

    public static String androidVer() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Adds a leading "/" when missing, so "api/x" and "/api/x" give the same URL.
     */
    public static String url(Context c, String path) {
        if (!path.startsWith("/")) path = "/" + path;
        return base(c) + path;
    }

    /**
     * Reads until read() returns -1 and decodes the bytes as UTF-8. A null stream, which
     * getErrorStream can return, gives an empty string. The stream is closed here.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }

    /** 同一域名下的备用协议（https↔http）。 */
    private static String altScheme(String u) {
        if (u == null) return null;
        if (u.startsWith("https://")) return "http://" + u.substring(8);
        if (u.startsWith("http://")) return "https://" + u.substring(7);
        return null;
    }

    /**
     * HTTP error statuses do not throw here, because requestOnce returns the error body. Only a
     * thrown exception triggers the retry. The retry runs only when the other scheme is https; an
     * http alternative rethrows the first exception. After a successful retry, httpFallback is set
     * from the retry URL's scheme.
     */
    private static String request(String method, String urlStr, String body) throws Exception {
        if (httpFallback) {
            String alt = altScheme(urlStr);
            if (alt != null && alt.startsWith("http://")) urlStr = alt; // 记住走http
        }
        try {
            return requestOnce(method, urlStr, body);
        } catch (Exception e) {
            // 请求失败 → 改用另一协议重试（只从http升到https，不降为明文http）
            String alt = altScheme(urlStr);
            if (alt == null || alt.startsWith("http://")) throw e;
            String r = requestOnce(method, alt, body);
            httpFallback = alt.startsWith("http://");
            return r;
        }
    }

    /**
     * Sends one request and returns the body for any status. Codes of 400 and above read the error
     * stream, so JSON error replies still reach isOk and msg. A non-null body is written as UTF-8
     * JSON before the status is read. The finally block disconnects on success and on failure.
     */
    private static String requestOnce(String method, String urlStr, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "IslandAndroid/1");
        conn.setInstanceFollowRedirects(true);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            int code = conn.getResponseCode();
            String text = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return text == null ? "" : text;
        } finally { conn.disconnect(); }
    }

    /**
     * An empty or non-JSON body makes the JSONObject constructor throw, so callers get it as an
     * exception.
     */
    public static JSONObject getJson(Context c, String path) throws Exception {
        return new JSONObject(request("GET", url(c, path), null));
    }

    public static JSONObject postJson(Context c, String path, JSONObject body) throws Exception {
        // A null body is sent as "{}", so a POST always carries a JSON object.
        return new JSONObject(request("POST", url(c, path), body == null ? "{}" : body.toString()));
    }

    // ==================== 结果解析 ====================
    public static boolean isOk(JSONObject r) {
        // Success is "ok": true or "code": 0. For example, {"code":0} passes and
        // {"ok":false,"code":1} fails. A reply with neither key falls back to code -1 and fails.
        if (r == null) return false;
        if (r.optBoolean("ok", false)) return true;
        return r.optInt("code", -1) == 0;
    }

    /**
     * Never returns null: a null reply, or a missing or non-object "data", gives a new empty
     * object that callers can query directly.
     */
    public static JSONObject data(JSONObject r) {
        if (r == null) return new JSONObject();
        JSONObject d = r.optJSONObject("data");
        return d == null ? new JSONObject() : d;
    }

    /**
     * Prefers "msg", then "message", then def; an empty string counts as missing.
     */
    public static String msg(JSONObject r, String def) {
        if (r == null) return def;
        String m = r.optString("msg", "");
        if (m == null || m.length() == 0) m = r.optString("message", "");
        return (m == null || m.length() == 0) ? def : m;
    }

    /**
     * Encodes as UTF-8 form data, so spaces become "+". null becomes "", and an encoding failure
     * also returns "".
     */
    public static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    // ==================== 业务接口 ====================
    /** 卡密验证。成功返回完整响应，失败抛Exception(消息)。 */
    public static JSONObject verifyCard(Context c, String card) throws Exception {
        // Sends the card with device ID, model and OS string; "version" is always 23. A failed
        // reply throws with the server's message, or with the default text when it has none.
        JSONObject b = new JSONObject();
        b.put("card", card);
        b.put("deviceId", deviceId(c));
        b.put("model", model());
        b.put("android", androidVer());
        b.put("version", 23);
        JSONObject r = postJson(c, "/api/auth/verify", b);
        if (!isOk(r)) throw new Exception(msg(r, "卡密验证失败"));
        return r;
    }

    public static boolean heartbeat(Context c, String token) {
        // Every failure, whether network or parsing, returns false instead of throwing.
        try {
            JSONObject b = new JSONObject();
            b.put("token", token);
            b.put("deviceId", deviceId(c));
            JSONObject r = postJson(c, "/api/auth/heartbeat", b);
            return isOk(r);
        } catch (Exception e) { return false; }
    }

    public static JSONObject appConfig(Context c) throws Exception {
        return data(getJson(c, "/api/app/config"));
    }

    public static JSONArray notices(Context c) throws Exception {
        // The list is read straight from the "data" array rather than through data(); a missing or
        // non-array value gives an empty array.
        JSONObject r = getJson(c, "/api/notice/list");
        JSONArray a = r.optJSONArray("data");
        return a == null ? new JSONArray() : a;
    }

    // ==================== 升级检查 → 规整 ====================
    /** 返回规整后的更新信息（hasUpdate/force/versionName/versionCode/download/notes/md5/sizeText）。 */
    public static JSONObject checkUpdate(Context c, int versionCode) throws Exception {
        // Flattens the server's data/latest structure into one object. hasUpdate and force are
        // always set, while the version fields are added only when "latest" exists. sizeText shows
        // bytes in MB with two decimals, e.g. 5242880 gives "5.00 MB", and is empty when size is
        // zero or missing.
        JSONObject raw = data(getJson(c, "/api/update/check?platform=android&versionCode=" + versionCode));
        JSONObject out = new JSONObject();
        boolean has = raw.optBoolean("hasUpdate", false);
        out.put("hasUpdate", has);
        out.put("force", raw.optBoolean("force", false));
        JSONObject latest = raw.optJSONObject("latest");
        if (latest != null) {
            out.put("versionName", latest.optString("version", ""));
            out.put("versionCode", latest.optInt("versionCode", 0));
            out.put("download", latest.optString("url", ""));
            out.put("notes", latest.optString("notes", ""));
            out.put("md5", latest.optString("md5", ""));
            long size = latest.optLong("size", 0);
            out.put("sizeText", size > 0 ? String.format("%.2f MB", size / 1024.0 / 1024.0) : "");
        }
        return out;
    }

    public static JSONArray peiliao(Context c) throws Exception {
        JSONObject r = getJson(c, "/api/peiliao/list");
        JSONArray a = r.optJSONArray("data");
        return a == null ? new JSONArray() : a;
    }

    public static JSONArray fileList(Context c, String cat) throws Exception {
        // The category is URL-encoded, and a null category is sent as an empty type value.
        JSONObject r = getJson(c, "/api/files/list?type=" + enc(cat == null ? "" : cat));
        JSONArray a = r.optJSONArray("data");
        return a == null ? new JSONArray() : a;
    }

    public static JSONObject welfare(Context c) throws Exception {
        return data(getJson(c, "/api/welfare/stats"));
    }

    // ==================== 下载文件 ====================
    public interface Progress { void onProgress(int percent); }

    /**
     * Retries only an http URL, and only on https; after a successful retry, httpFallback is
     * updated. It does not read httpFallback before the first attempt, and the retry writes dest
     * again from the start.
     */
    public static long download(Context c, String relativePath, File dest, Progress cb) throws Exception {
        try {
            return downloadOnce(url(c, relativePath), dest, cb);
        } catch (Exception e) {
            String alt = altScheme(url(c, relativePath));
            if (alt == null || alt.startsWith("http://")) throw e; // 不降为明文http
            long r = downloadOnce(alt, dest, cb);
            httpFallback = alt.startsWith("http://");
            return r;
        }
    }

    /**
     * Creates missing parent directories, throws "HTTP <code>" for statuses of 400 and above, then
     * copies the body to dest and returns the number of bytes written.
     */
    private static long downloadOnce(String urlStr, File dest, Progress cb) throws Exception {
        if (dest.getParentFile() != null && !dest.getParentFile().exists()) dest.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "IslandAndroid/1");
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        if (code >= 400) { conn.disconnect(); throw new Exception("HTTP " + code); }
        // getContentLength is -1 when the length is unknown, which turns off the percent callbacks
        // but not the copy.
        long total = conn.getContentLength();
        InputStream in = conn.getInputStream();
        FileOutputStream fos = new FileOutputStream(dest);
        byte[] buf = new byte[16384];
        int n; long written = 0; int lastPct = -1;
        try {
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                written += n;
                if (total > 0 && cb != null) {
                    // Whole percent, sent only when it changes; e.g. 5000 of 20000 bytes gives 25,
                    // and further reads that still give 25 are not reported.
                    int pct = (int) (written * 100 / total);
                    if (pct != lastPct) { lastPct = pct; cb.onProgress(pct); }
                }
            }
            fos.flush();
        } finally { fos.close(); in.close(); conn.disconnect(); }
        return written;
    }

    /** 拉取远端URL到字节数组。失败抛异常。 */
    public static byte[] fetchBytes(Context c, String relativePath) throws Exception {
        // Retries only an http URL on https, and it neither reads nor changes httpFallback.
        try {
            return fetchBytesOnce(url(c, relativePath));
        } catch (Exception e) {
            String alt = altScheme(url(c, relativePath));
            if (alt == null || alt.startsWith("http://")) throw e; // 不降为明文http
            return fetchBytesOnce(alt);
        }
    }

    /**
     * Unlike requestOnce, an error status throws instead of returning the body, and the whole
     * response is buffered in memory.
     */
    private static byte[] fetchBytesOnce(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        if (code >= 400) { conn.disconnect(); throw new Exception("HTTP " + code); }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        byte[] buf = new byte[8192]; int n;
        try { while ((n = in.read(buf)) > 0) bo.write(buf, 0, n); }
        finally { in.close(); conn.disconnect(); }
        return bo.toByteArray();
    }
}
