/*
 * Wraps the app's HTTP calls to three configurable base URLs (API, catalog and base) behind a
 * lazily created singleton with shared static state. Endpoint methods check their arguments, build
 * a URL from a base stored in the NETWORK_PREF preferences, and pass it to fetchGet or
 * sendRequest. Those two run the request on the calling thread and report through
 * ResponseCallback.onResult before returning. Requests under the API base carry a TokenSigner
 * token over path, timestamp in seconds, method and, when known, the user id. User id, device
 * token and user agent are cached in static fields that are filled lazily from preferences, so
 * appContext must resolve before any request.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;

import app.consent.DebugLog;
import app.reviews.TokenSigner;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ApiClient {
    /**
     * Single shared instance, created on the first getInstance call and never replaced.
     */
    private static ApiClient instance;
    /**
     * Context used for every preference read; when null, most static helpers fill it from
     * MyApplication.getContext() before use.
     */
    public static Context appContext;
    /**
     * Cached device token: null until getDeviceToken or storeDeviceToken loads or stores it.
     */
    private static String deviceToken;

    /**
     * Cached user id. Null means "not loaded yet", so getUserId rereads PREF_USERID on every call
     * until a value is found, and logout sets it back to null.
     */
    private static String userId = null;
    /**
     * Cached User-Agent string, shared by getUserAgent and userAgentHeader and persisted under
     * PREF_USER_AGENT.
     */
    private static String userAgent = null;
    /**
     * These five fields are filled by loadAppInfo and are the pieces of the User-Agent string.
     */
    public static String appPackage;
    public static String versionName;
    public static String deviceName;
    public static String osName;
    public static String osVersion;

    private GoogleApiClient googleClient;

    /**
     * Reads ANDROID_ID through MyApplication's context rather than appContext; the value is sent
     * as the android_id header on every request.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(MyApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A network that is still connecting counts as available; a null active network (airplane
     * mode, no connection) makes both request methods fail at once with an error object.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Private so that instances come only from getInstance; keeps a context set earlier through
     * setContext and otherwise takes MyApplication's.
     */
    private ApiClient() {
        if (null == ApiClient.appContext)
            ApiClient.appContext = MyApplication.getContext();
        DebugLog.error(DebugLog.callerTag(), "MyApplication Context " + ApiClient.appContext);
    }

    /**
     * Builds the error object handed to callbacks for local failures, for example code 400 with
     * "Not found review" gives {"message":"Not found review","code":400}. The message is spliced
     * into JSON text unescaped, so a message with a double quote fails to parse and null is
     * returned instead.
     */
    private JSONObject errorJson(int code, String message) {
        try {
            return new JSONObject("{\"message\":\"" + message + "\", \"code\":" + code + "}");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    @SuppressWarnings("rawtypes")
    private String encodeParams(HashMap params) {
        String paramsString = "";

        try {
            Iterator i = params.keySet().iterator();
            while (i.hasNext()) {
                Object key = i.next();
                try {
                    if (key instanceof String) {
                        String value;
                        if (params.get(key) instanceof String)
                            value = params.get(key).toString();
                        else
                            value = String.valueOf(params.get(key));


                        String encodedKey = "";
                        if (null != key)
                            encodedKey = key.toString();
                        encodedKey = URLEncoder.encode(encodedKey, "UTF-8");
                        if (null == value)
                            value = "";
                        value = URLEncoder.encode(value, "UTF-8");

                        // Each kept pair is prefixed with "&"; the single leading one is stripped
                        // after the loop.
                        if (encodedKey.length() > 0 && value.length() > 0)
                            paramsString += "&" + encodedKey + "=" + value;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // A failure while iterating drops every collected parameter
            paramsString = "";
        }

        // An empty map, or one whose pairs were all dropped, yields "", which fetchGet treats as
        // "no query string".
        if (paramsString.startsWith("&"))
            return paramsString.substring(1, paramsString.length());
        return paramsString;
    }

    /**
     * Takes ANDROID_ID as the device token, persists it under PREF_DEVICE_TOKEN, and caches it in
     * the static field so later getDeviceToken calls skip the preference read.
     */
    public static void storeDeviceToken() {
        if (null == ApiClient.appContext)
            ApiClient.appContext = MyApplication.getContext();
        String token = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the token is on disk before this method returns.
        pref.edit().putString("PREF_DEVICE_TOKEN", token).commit();
        deviceToken = token;
    }


    /**
     * Performs a blocking GET on the caller's thread and always ends by calling callback exactly
     * once. Example of a result: success=true with the body's "data", success=false with its
     * "error" object, or success=false with null data for transport, HTTP or parse failures. A
     * null params map is treated as empty.
     */
    private void fetchGet(String urlStr, HashMap params, ResponseCallback callback) {
        if (false == ApiClient.isNetworkAvailable(ApiClient.appContext)) {
            callback.onResult(false, null, errorJson(0, "Connect : Network is unreachable"));
            return;
        }
        if (null == params)
            params = new HashMap();
        String paramsStr = encodeParams(params);
        // The query string is appended before signing, so the signed path below includes it, e.g.
        // "/addon/42/reviews?page=2".
        if (null != paramsStr && paramsStr.length() > 0)
            urlStr = urlStr + "?" + paramsStr;

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        InputStream in = null;
        try {
            URL url = new URL(urlStr);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setRequestMethod("GET");
            // getUserId is called again for each use; each call may reread preferences and logs
            // the id.
            if (null != getUserId())
                urlConnection.setRequestProperty("userid", getUserId());
            // Only URLs under the current API base are signed; catalog and base-URL requests go
            // out with no timestamp or token header.
            if (true == urlStr.startsWith(this.getApiBase())) {
                // The timestamp is in whole seconds, e.g. 1700000000123 ms becomes "1700000000",
                // and the same string is both signed and sent.
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                // Strips the API base to get the path that is signed; replaceFirst treats the base
                // as a regular expression.
                String signpath = urlStr.replaceFirst(this.getApiBase(), "");
                String hmac;
                if (null != getUserId())
                    hmac = TokenSigner.getInstance().sign(new String[]{signpath, timestamp, "GET", this.getUserId()});
                else
                    hmac = TokenSigner.getInstance().sign(new String[]{signpath, timestamp, "GET"});

                urlConnection.setRequestProperty("timestamp", timestamp);
                urlConnection.setRequestProperty("token", hmac);
            }
            urlConnection.setRequestProperty("android_id", getAndroidId());
            urlConnection.setDoInput(true);

            urlConnection.setRequestProperty("User-Agent", this.userAgentHeader());

            int httpStatusCode = urlConnection.getResponseCode();

            // 200 OK
            if (httpStatusCode == HttpURLConnection.HTTP_OK
                    || httpStatusCode == HttpURLConnection.HTTP_MOVED_PERM) {

                in = new BufferedInputStream(urlConnection.getInputStream());
                byte[] rsp = readBody(in);

                JSONObject rspJson = new JSONObject(new String(rsp));
                DebugLog.debug(DebugLog.callerTag(), "Response : " + rspJson);


                // The cursor is passed to the callback whether or not "success" is true, so paging
                // callers can continue from a failed page's cursor.
                String cursor = rspJson.optString("cursor", null);

                // A missing or non-boolean "success" field counts as false.
                if (rspJson.optBoolean("success"))
                    callback.onResult(true, cursor, rspJson.opt("data"));
                else
                    callback.onResult(false, cursor, rspJson.optJSONObject("error"));

            } else {
                // The error body is collected only for the debug log; the callback gets null data,
                // not the server's message.
                String error = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF8"), 1024);
                    String line;
                    while ((line = reader.readLine()) != null)
                        error += line;
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    error += "Unknown.. ";
                }

                DebugLog.debug(DebugLog.callerTag(), "FAIL : " + error);
                // Callers see the same (false, null, null) for every non-200/301 status, so they
                // cannot tell the status codes apart.
                callback.onResult(false, null, null);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } catch (NegativeArraySizeException e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } finally {
            // Streams are closed and the connection is disconnected after the callback has already
            // run, so callbacks must not keep reading from them.
            try {
                if (in != null) in.close();
                if (reader != null) reader.close();
            } catch (IOException ignored) {
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks until read returns -1, with no size limit.
     */
    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * Fills the five User-Agent fields. If the package lookup throws, versionName, deviceName,
     * osName and osVersion keep their earlier values (null on a first call).
     */
    private static void loadAppInfo(Context context)
    {
        try
        {
            appPackage = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(appPackage, 0).versionName;
            deviceName = buildDeviceName();
            osName = "Android";
            osVersion = Build.VERSION.RELEASE;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper-cases only the first character, e.g. "samsung" gives "Samsung". Null or empty input
     * gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Callbacks run on whichever thread called the request method, because both fetchGet and
     * sendRequest block until the response is handled.
     */
    public interface ResponseCallback {
        /**
         * @param success the response's "success" flag
         * @param cursor  the response's "cursor" value, if any
         * @param data    the response's "data" on success, otherwise its "error" object
         */
        void onResult(boolean success, String cursor, Object data);
    }

    public void skip(Object obj, ResponseCallback callback) {}
    /** The local log-out: forgets the stored user id and login provider. */
    public void logout() {
        // Clears both the in-memory id and the stored one; clearing only the field would let
        // getUserId reload the old id from preferences.
        userId = null;
        appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().remove("PREF_USERID").commit();
        // The login provider lives in a different preferences file from the user id, so both files
        // must be edited.
        MyApplication.getContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().remove("LOGIN_PROVIDER").commit();
    }

    /**
     * Picks the body length. URLs that fail the host checks use the standard Content-Length. The
     * others use the custom x-saylish-Content-Length header, and a missing or non-numeric value
     * (Integer.valueOf throws) falls back to the standard length.
     */
    private int contentLengthOf(String url, HttpURLConnection urlConnection) {
        if (null == url || true == url.contains("games-api.mirror-host.example")
                || false == url.contains("api.mirror-host.example"))
            return urlConnection.getContentLength();

        String bodyLenString = urlConnection.getHeaderField("x-saylish-Content-Length");
        try {
            int bodyLen = Integer.valueOf(bodyLenString);
            return bodyLen;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return urlConnection.getContentLength();
    }

    /**
     * Without a logged-in user id the callback gets (false, null, null) and no request is sent.
     */
    public void fetchMessages(ResponseCallback callback) {
        String userId = this.getUserId();
        if (null == userId) {
            callback.onResult(false, null, null);
            return;
        }

        String url = this.getApiBase() + "/user/message";
        this.fetchGet(url, null, callback);
    }

    /**
     * The read flag is set with a DELETE that has no body; both a missing message id and a missing
     * user id end before any network use.
     */
    public void markMessageRead(String messageId, ResponseCallback callback) {
        if (null == messageId || null == this.getUserId()) {
            callback.onResult(false, null, null);
            return;
        }

        String urlStr = this.getApiBase() + "/user/message/read/" + messageId;
        this.sendRequest(null, "DELETE", urlStr, callback);
    }

    /**
     * params is serialized as the JSON body of a PUT to /user; null params is reported as code 400
     * with "Login failed."
     */
    public void updateUser(HashMap params, ResponseCallback callback) {
        if (null == params) {
            callback.onResult(false, null, errorJson(400, "Login failed."));
            return;
        }

        String urlStr = this.getApiBase() + "/user";
        this.sendRequest(new JSONObject(params), "PUT", urlStr, callback);
    }

    /**
     * params become the query string; a null map is allowed and yields the bare URL.
     */
    public void fetchRequests(HashMap params, ResponseCallback callback) {
        String urlStr = this.getApiBase() + "/addon/requests";
        this.fetchGet(urlStr, params, callback);
    }

    public void submitRequest(HashMap params, ResponseCallback callback) {
        String urlStr = this.getApiBase() + "/addon/request";
        this.sendRequest(new JSONObject(params), "POST", urlStr, callback);
    }

    /**
     * The same URL is used for both operations. del chooses DELETE or PUT, and the params body is
     * dropped when params is null.
     */
    public void updateRequest(String requestId, HashMap params, boolean del, ResponseCallback callback) {
        if (null == requestId) {
            callback.onResult(false, null, errorJson(400, "Failed to " + (del ? "delete" : "update")));
            return;
        }

        String urlStr = this.getApiBase() + "/addon/request/" + requestId;
        String method = del ? "DELETE" : "PUT";
        JSONObject json = null == params ? null : (new JSONObject(params));
        this.sendRequest(json, method, urlStr, callback);
    }

    /**
     * Unlike fetchGet itself, this rejects a null params map, with code 400 and "Not found
     * addons".
     */
    public void fetchReviews(String addonId, HashMap params, ResponseCallback callback) {
        if (null == params) {
            callback.onResult(false, null, errorJson(400, "Not found addons"));
            return;
        }
        String apibase = getApiBase();
        String urlStr = apibase + "/addon/" + addonId + "/reviews";
        this.fetchGet(urlStr, params, callback);
    }

    /**
     * The vote string becomes the last path segment as given, e.g. vote "up" gives
     * .../reviewer/{reviewerId}/up; it is not URL-encoded.
     */
    public void voteReview(String addonId, String reviewerId, String vote, ResponseCallback callback) {
        if (null == reviewerId) {
            callback.onResult(false, null, errorJson(400, "Not found review"));
            return;
        }

        String apibase = getApiBase();
        this.sendRequest(null, "POST", apibase + "/addon/" + addonId + "/reviewer/" + reviewerId + "/" + vote, callback);
    }

    /**
     * true likes with POST, false unlikes with DELETE on the same /like URL.
     */
    public void likeRequest(String requestId, boolean postOrDelete, ResponseCallback callback) {
        String method = postOrDelete ? "POST" : "DELETE";
        String apibase = getApiBase();
        this.sendRequest(null, method, apibase + "/addon/request/" + requestId + "/like", callback);
    }

    /**
     * The three report methods share one shape: any null id or params gives code 400 with "Failed
     * to report", and otherwise params go as a JSON POST body.
     */
    public void reportAddon(String addonId, HashMap params, ResponseCallback callback) {
        if ((null == addonId) || (null == params)) {
            callback.onResult(false, null, errorJson(400, "Failed to report"));
            return;
        }
        String apibase = getApiBase();
        this.sendRequest(new JSONObject(params), "POST", apibase + "/addon/" + addonId + "/report", callback);
    }

    public void reportReviewer(String addonId, String reviewerId, HashMap params, ResponseCallback callback) {
        if ((null == addonId) || (null == reviewerId) || (null == params)) {
            callback.onResult(false, null, errorJson(400, "Failed to report"));
            return;
        }
        String apibase = getApiBase();
        this.sendRequest(new JSONObject(params), "POST", apibase + "/addon/" + addonId + "/reviewer/" + reviewerId + "/report", callback);
    }

    public void reportRequest(String reqId, HashMap params, ResponseCallback callback) {
        if ((null == reqId) || (null == params)) {
            callback.onResult(false, null, errorJson(400, "Failed to report"));
            return;
        }
        String apibase = getApiBase();
        this.sendRequest(new JSONObject(params), "POST", apibase + "/addon/request/" + reqId + "/report", callback);
    }

    /**
     * Null and empty ids are both rejected, checking the addon first, so a call with both missing
     * reports only "Not found addon".
     */
    public void askDeleteReview(String addonId, String reviewerId, ResponseCallback callback) {
        if (null == addonId || 0 == addonId.length()) {
            callback.onResult(false, null, errorJson(400, "Not found addon"));
            return;
        }

        if (null == reviewerId || 0 == reviewerId.length()) {
            callback.onResult(false, null, errorJson(400, "Not found review"));
            return;
        }

        String addr = this.getApiBase() + "/addon/" + addonId + "/reviewer/" + reviewerId + "/askdelete";
        this.sendRequest(null, "POST", addr, callback);
    }

    public void replyToReview(String addonId, String reviewerId, String reply, ResponseCallback callback) {
        if (null == addonId || 0 == addonId.length()) {
            callback.onResult(false, null, errorJson(400, "Not found addon"));
            return;
        }

        if (null == reviewerId || 0 == reviewerId.length()) {
            callback.onResult(false, null, errorJson(400, "Not found review"));
            return;
        }

        String addr = this.getApiBase() + "/addon/" + addonId + "/reviewer/" + reviewerId + "/reply";
        // The reply text is wrapped as {"reply": ...}; a null reply is put into the map as is.
        HashMap params = new HashMap();
        params.put("reply", reply);
        this.sendRequest(new JSONObject(params), "POST", addr, callback);
    }

    public void fetchStats(ResponseCallback callback) {
        String addr = this.getApiBase() + "/addons/stat";
        this.fetchGet(addr, null, callback);
    }

    /**
     * Catalog requests start outside the API base, so fetchGet sends them without timestamp or
     * token headers.
     */
    public void fetchGuides(HashMap params, ResponseCallback callback) {
        String urlStr = getCatalogBase() + "/guides";
        this.fetchGet(urlStr, params, callback);
    }

    public void fetchAddons(HashMap params, ResponseCallback callback) {
        String urlStr = getCatalogBase() + "/addons";
        this.fetchGet(urlStr, params, callback);
    }


    /**
     * Replaces the shared static context for every instance and static helper.
     */
    public void setContext(Context context) {
        appContext = context;
    }

    public void setGoogleClient(GoogleApiClient client) {
        this.googleClient = client;
    }

    /**
     * The API base can be overridden through PREF_API_URL; request signing depends on the URL
     * starting with exactly this string.
     */
    public String getApiBase() {
        SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        return pref.getString("PREF_API_URL", "https://content-service.example/5");
    }

    private String getCatalogBase() {
        SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        return pref.getString("PREF_CATALOG_URL", "https://catalog-service.example");
    }

    /**
     * Resolution order: static cache, then PREF_DEVICE_TOKEN, then a fresh ANDROID_ID stored by
     * storeDeviceToken.
     */
    public static String getDeviceToken() {
        if (null == appContext)
            appContext = MyApplication.getContext();

        if (null == deviceToken) {
            SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            deviceToken = pref.getString("PREF_DEVICE_TOKEN", null);
            if (null == deviceToken)
                ApiClient.storeDeviceToken();
        }
        return deviceToken;
    }

    public String getLoginProvider() {
    	SharedPreferences pref = MyApplication.getContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
        return pref.getString("LOGIN_PROVIDER", null);
    }

    /**
     * Besides creating the instance on first use, every call sets a StrictMode thread policy that
     * permits everything on the calling thread, which lets the blocking requests run on that
     * thread without StrictMode stopping them.
     */
    public static ApiClient getInstance() {
        if (null == instance) {
            instance = new ApiClient();
        }
        {
            android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
            android.os.StrictMode.setThreadPolicy(policy);
        }
        return instance;
    }

    /**
     * Base for recommend and translate; set through setBaseUrl.
     */
    private String getBaseUrl() {
        SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        return pref.getString("PREF_BASE_URL", "https://profile-service.example/1");
    }

    /**
     * The string is resolved once per process: cache, then PREF_USER_AGENT, then built from app
     * info, e.g. "pkg/1.2 (Samsung SM-G960F; Android 10)". The result is written back to
     * preferences even when it was just read from them.
     */
    public static String getUserAgent(Context context) {
        if (null == userAgent || 0 == userAgent.length()) {
            SharedPreferences pref = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            userAgent = pref.getString("PREF_USER_AGENT", null);

            if (null == userAgent) {
                if (null == appPackage || null == versionName || null == deviceName || null == osName
                        || null == osVersion)
                    ApiClient.loadAppInfo(context);
                userAgent = appPackage + "/" + versionName + " (" + deviceName + "; " + osName + " " + osVersion + ")";
            }
            pref.edit().putString("PREF_USER_AGENT", userAgent).commit();
        }
        DebugLog.error(DebugLog.callerTag(), "USER AGENT>> " + userAgent);
        return userAgent;
    }

    /**
     * Avoids repeating the maker: a model that already starts with the manufacturer is used alone,
     * e.g. manufacturer "samsung" with model "SM-G960F" gives "Samsung SM-G960F".
     */
    private static String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Same resolution as getUserAgent, but it uses appContext instead of a passed context and does
     * not log.
     */
    public String userAgentHeader()
    {
        {
            {
                String uaStr = ApiClient.userAgent;
                if( null == uaStr || 0 == uaStr.length() )
                {
                    if( null == appContext )
                        appContext = MyApplication.getContext();
                    
                    SharedPreferences pref = appContext.getSharedPreferences( "NETWORK_PREF", Context.MODE_PRIVATE );
                    ApiClient.userAgent = pref.getString( "PREF_USER_AGENT", null );
                    if( null == ApiClient.userAgent )
                    {
                        if( null == appPackage
                            ||  null == versionName
                            ||  null == deviceName 
                            ||  null == osName
                            ||  null == osVersion
                            )
                            ApiClient.loadAppInfo( appContext );
                        ApiClient.userAgent = appPackage + "/" + versionName + " ("  + deviceName + "; " + osName + " " + osVersion + ")";
                    }
                    pref.edit().putString( "PREF_USER_AGENT", ApiClient.userAgent).commit();
                }
            }

            return ApiClient.userAgent;
        }
    }

    /**
     * Returns null while no user id is stored; fetchGet and sendRequest then omit the userid
     * header and sign without it.
     */
    public String getUserId() {
        if (null == appContext)
            appContext = MyApplication.getContext();

        if (null == userId) {
            SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            userId = pref.getString("PREF_USERID", null);
        }
        DebugLog.error(DebugLog.callerTag(), "GET USER ID :: " + userId);
        return userId;
    }

    /**
     * Null provider means not logged in. A Facebook provider is checked against the SDK's current
     * token, and any other provider is accepted without a check.
     */
    public boolean isSessionValid() {
        String provider = this.getLoginProvider();
        DebugLog.error(DebugLog.callerTag(), "Valid Session " + provider);
        return this.checkFacebookSession(provider);
    }

    // A Facebook login without a current access token is logged out; otherwise the token is refreshed.
    private boolean checkFacebookSession(String provider) {
        if (null == provider)
            return false;
        if (provider.equalsIgnoreCase("facebook")) {
            AccessToken accesstoken = AccessToken.getCurrentAccessToken();
            if (null == accesstoken) {
                DebugLog.error(DebugLog.callerTag(), "Not valid " + provider + "  Logout!!!!");
                LoginManager.getInstance().logOut();
                return false;
            }
            // The refresh is asynchronous, so true is returned before it completes.
            AccessToken.refreshCurrentAccessTokenAsync();
            DebugLog.error(DebugLog.callerTag(), "Refresh Access Token " + provider);
        }
        return true;
    }

    /**
     * Takes effect on the next recommend or translate call because getBaseUrl rereads the
     * preference every time.
     */
    public void setBaseUrl(Context context, String url) {
        SharedPreferences pref = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        pref.edit().putString("PREF_BASE_URL", url).commit();
    }


    /**
     * Blocking request for any method. A non-null params object is sent as a UTF-8 JSON body, but
     * only for POST and PUT. The callback outcomes match fetchGet: parsed data, the "error"
     * object, or null data on any failure.
     */
    public void sendRequest(final JSONObject params, final String method, final String urlStr, final ResponseCallback callback) {
        if (false == ApiClient.isNetworkAvailable(ApiClient.appContext)) {
            callback.onResult(false, null, errorJson(0, "Not reachable connection.."));
            return;
        }

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            URL url = new URL(urlStr);

            String json = null;
            if (null != params) {
                json = params.toString();
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setRequestMethod(method);
            if (null != this.getUserId())
                urlConnection.setRequestProperty("userid", this.getUserId());

            if (true == urlStr.startsWith(this.getApiBase())) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String signpath = urlStr.replaceFirst(this.getApiBase(), "");
                String hmac;
                if (null != this.getUserId())
                    hmac = TokenSigner.getInstance().sign(new String[]{signpath, timestamp, method, this.getUserId()});
                else
                    hmac = TokenSigner.getInstance().sign(new String[]{signpath, timestamp, method});

                urlConnection.setRequestProperty("timestamp", timestamp);
                urlConnection.setRequestProperty("token", hmac);
            }
            urlConnection.setRequestProperty("android_id", getAndroidId());

            // DELETE gets a form content type and no body, so params passed with DELETE are not
            // sent.
            if (method.equalsIgnoreCase("DELETE")) {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Only POST and PUT set the User-Agent header here; DELETE requests go out with
                // the connection's default agent.
                urlConnection.setRequestProperty("User-Agent", this.userAgentHeader());

                if (null != json) {
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // The length is counted in UTF-8 bytes, not characters, e.g. "é" adds 2.
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(json.getBytes("UTF-8").length));

                    // Writing the body must come before getResponseCode, which sends the request.
                    out = urlConnection.getOutputStream();
                    out.write(json.getBytes("UTF-8"));
                    out.flush();
                }
            }

            int httpStatusCode = urlConnection.getResponseCode();
            // 200 OK
            if (httpStatusCode == HttpURLConnection.HTTP_OK
                    || httpStatusCode == HttpURLConnection.HTTP_MOVED_PERM) {

                byte[] rsp;
                in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    rsp = readBody(in);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(false, null, null);
                    return;
                }
                JSONObject rspJson;
                try {
                    rspJson = new JSONObject(new String(rsp));
                    String cursor = rspJson.optString("cursor", null);
                    if (rspJson.optBoolean("success"))
                        callback.onResult(true, cursor, rspJson.opt("data"));
                    else
                        callback.onResult(false, cursor, rspJson.optJSONObject("error"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(false, null, null);
                    return;
                }
            } else {
                String error = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF8"), 1024);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        error += line;
                    }
                    // As in fetchGet, the collected error text is not passed on; the callback gets
                    // only false with null data.
                    callback.onResult(false, null, null);

                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    callback.onResult(false, null, null);
                    return;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } finally {
            // Closes in reverse of opening; the close runs after the callback, on every path
            // including the early returns above.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
                if (reader != null) reader.close();
            } catch (IOException ignored) {
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * params must be non-null because containsKey is called on it. The registration id, when
     * present, is the only query parameter and is URL-encoded.
     */
    public void unregisterDevice(HashMap params, ResponseCallback callback) {
        String url = this.getApiBase() + "/user/" + this.getUserId();
        if (params.containsKey("registration_id")) {
            String registrationId = (params.get("registration_id")).toString();
            try {
                url += "?registration_id=" + URLEncoder.encode(registrationId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        this.sendRequest(null, "DELETE", url, callback);
    }

    /**
     * Sets a per-file "downloaded" flag. The check runs on the caller's thread, and the commit
     * runs on a new thread so the synchronous disk write does not block the caller. A second call
     * for the same name returns early once the flag is stored.
     */
    public void markDownloaded(Context context, final String fileName) {
        if (null == fileName)
            return;
        final SharedPreferences prefs = context.getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE);
        if (prefs.getBoolean(fileName, false))
            return;

        Thread thread = new Thread() {
            @Override
            public void run() {
                prefs.edit().putBoolean(fileName, true).commit();
            }
        };
        thread.start();
    }

    /**
     * Null or empty input is ignored, so getPolicyUrl keeps returning the last stored value or the
     * default.
     */
    public void setPolicyUrl(String url)
    {
        if (null == url || 0 == url.length())
            return;

        SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        pref.edit().putString("policy_url", url).commit();
    }

    public String getPolicyUrl() {
        SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        return pref.getString("policy_url", "https://site-host.example/app/privacy.html");
    }

    /**
     * Same rule as setPolicyUrl: an empty URL leaves the stored consent URL unchanged.
     */
    public void setConsentUrl(String url)
    {
        if (null == url || 0 == url.length())
            return;

        SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        pref.edit().putString("admob_consent_url", url).commit();
    }

    public String getConsentUrl() {
        SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        return pref.getString("admob_consent_url", "https://site-host.example/app/consentform.html");
    }

    /**
     * Goes to the runtime base URL, so the request is unsigned; params become the JSON POST body.
     */
    public void recommend(HashMap params, ResponseCallback callback) {
        String url = this.getBaseUrl() +"/recommend";
        this.sendRequest(new JSONObject(params), "POST", url, callback);
    }

    /**
     * language is sent as "lan" and addonId as "addonid". The request goes to the base URL
     * set at runtime and is unsigned.
     */
    public void translate(String addonId, String language, ResponseCallback callback) {
        String url = this.getBaseUrl() +"/translate";
        HashMap params = new HashMap();
        params.put("lan", language);
        params.put("addonid", addonId);
        // fetchGet turns the two entries into the query string, with their order set by HashMap
        // iteration.
        this.fetchGet(url, params, callback);
    }
}
