/*
 * Keeps one shared record of the current event and runs the client side of its HTTP API: checking
 * whether the event is live, recording actions, posting invite links and fetching rankings.
 * setEvent supplies the event; until then, and outside its start–end window, most calls return
 * null or false or report an error. Every request goes through doGet or sendRequest, which add
 * identity headers, sign calls to the event base URL with a timestamped token, and report
 * (success, cursor, data) to an EventCallback on the thread that made the call. Per-event state
 * lives in the EVENT_PREF preferences under keys built from the active event's code, so it stops
 * applying once the event is no longer active. The advertising-based tracking id is looked up in
 * the background at construction, and its last value is kept in preferences for later calls.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.reviews.AdHelper;
import app.consent.JsonUtils;
import app.consent.DebugLog;
import app.reviews.TokenSigner;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;

import app.consent.DynamicLinkHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import model.EventData;
import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;

/**
 * Callers reach the shared instance only through getInstance, because the constructor is private.
 */
public class EventManager {


    /**
     * Set by the first getInstance call and reused by every later call.
     */
    private static EventManager instance;
    /**
     * Static, and refilled from MyApplication.getContext by the constructor, getUserAgent and
     * getUserId whenever it is null.
     */
    private static Context appContext;

    /**
     * Holds the "me" entry of the last successful fetchRanking response as a map, and stays null
     * until one arrives.
     */
    public Map myRank;
    /**
     * These five fields are filled by initAppInfo and used only to build the default User-Agent
     * string.
     */
    public String deviceName;
    public String osName;
    public String osVersion;
    public String appPackage;
    public String appVersion;

    /**
     * Overwritten from ApiClient on every getUserId call, so it only mirrors the most recent
     * lookup.
     */
    private String userId;
    /**
     * Cached after the first getUserAgent call; an empty string counts as unset.
     */
    private String userAgent;

    /**
     * Stays null until setEvent is called; every time-window check treats null as "no event".
     */
    private EventData event;
    /**
     * Replaced by a fresh, empty holder each time initAdId runs, and filled later by the
     * background lookup.
     */
    public AdIdHolder adInfo;

    /**
     * Backs the per-event action flags, saved links, host user id, stored tracking id and the
     * postpone timestamp.
     */
    public SharedPreferences prefs;

    private EventManager() {
        if ( appContext == null ){
            appContext = MyApplication.getContext();
        }

        DebugLog.error(DebugLog.callerTag(), "MyApplication Context " + appContext);
        prefs = appContext.getSharedPreferences("EVENT_PREF", Context.MODE_PRIVATE);


        // Starts the tracking-id lookup in the background, so the id can still be null when the
        // constructor returns; getInstance retries when no id is known.
        initAdId();
    }

    /**
     * Builds the same "EVENT_<code>_<actionId>" key that markActionRecorded writes and checks only
     * that the key exists, not what it holds. Outside an active event getEventCode is null, so the
     * method returns false.
     */
    private boolean hasActionRecorded(String actionId) {
        String eventCode = getEventCode();
        if (eventCode == null) return false;

        String key = "EVENT_"+ getEventCode() +"_"+ actionId;
        return prefs.contains(key);
    }

    /**
     * Returns true when the device has an active network that is connected or connecting. This
     * says nothing about whether the server can be reached.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Builds the error object by pasting text into a JSON template. For example, code -1 and
     * "Login first" give {"message":"Login first","code":-1}. If the message contains a double
     * quote, the parse throws and null is returned.
     */
    private JSONObject buildErrorJson( int code, String msg ) {
        try {
            String json = "{\"message\":\""+ msg +"\", \"code\":"+ code +"}";
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a URL-encoded query string from String keys only. Values are turned into text with
     * String.valueOf, so a null value becomes "null". For example, {"page":2,"q":"a b"} gives
     * "page=2&q=a+b", with pairs in the map's iteration order.
     */
    private String buildQuery(Map params) {
        StringBuilder resultBuilder = new StringBuilder();
        try {
            for (Object key : params.keySet()) {
                if (key instanceof String) {
                    String value = params.get(key) instanceof String ? params.get(key).toString() : String.valueOf(params.get(key));
                    try {
                        String skey = URLEncoder.encode(key == null ? "" : key.toString(), "UTF-8");
                        value = URLEncoder.encode(value == null ? "" : value, "UTF-8");
                        // Drops any pair whose encoded key or value is empty, so an empty-string
                        // value never reaches the URL.
                        if (skey.length() > 0 && value.length() > 0) {
                            resultBuilder.append("&").append(skey).append("=").append(value);
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
        }
        String result = resultBuilder.toString();
        // Each pair is written with a leading "&", so only the first one needs trimming.
        if (result.startsWith("&")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Sends a GET request on the calling thread. Its outcomes match sendRequest: the parsed data
     * on success, an error object when the server reports failure, and null data when the
     * transport or parsing fails.
     */
    private void doGet(String url, Map params, EventCallback callback) {

        // Checks the network before any other work and reports an error object with code 0 without
        // opening a connection.
        if (!isNetworkAvailable(appContext)) {
            callback.onResult(false, null, buildErrorJson(0, "Connect : Network is unreachable"));
            return;
        }
        // A null map is treated as empty, so no "?" is added to the URL.
        if (params == null) {
            params = new HashMap();
        }

        String paramsStr = buildQuery(params);

        if (paramsStr != null && paramsStr.length() > 0) {
            url = url + "?" + paramsStr;
        }

        DebugLog.debug(DebugLog.callerTag(), "GetData URL : " + url);
        HttpURLConnection urlConnection = null;
        try {
            URL u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            // Only the connect phase is limited to 10 seconds; reading the response uses the
            // connection's default timeout.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");

            if ( getUserId() != null)
                urlConnection.setRequestProperty("userid", getUserId());

            // Requests to the event API are signed with a timestamped token
            if (url.startsWith(getBaseUrl())) {
                // The token is signed over the path with the base URL removed (query string
                // included), the time in epoch seconds, the method and, when logged in, the user
                // id. For example, base + "/events/abc?page=2" signs "/events/abc?page=2". The
                // server has to rebuild the same list to check the token.
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String api = url.replaceFirst(getBaseUrl(), "");
                String token;
                if ( getUserId() != null) {
                    token = TokenSigner.getInstance().sign(new String[]{api, timestamp, "GET", getUserId()});
                } else {
                    token = TokenSigner.getInstance().sign(new String[]{api, timestamp, "GET"});
                }

                urlConnection.setRequestProperty("timestamp", timestamp);
                urlConnection.setRequestProperty("token", token);
            }
            // The device's ANDROID_ID is sent on every request, including those to URLs outside
            // the event base URL.
            urlConnection.setRequestProperty("android_id", getAndroidId());


            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("User-Agent", getUserAgent());
            // Asking for the response code is what actually sends the request.
            int statusResponse = urlConnection.getResponseCode();
            String line = "";

            // Both 200 and 301 are read as a normal JSON body; any other status goes to the
            // error-stream branch below.
            if (statusResponse == HttpURLConnection.HTTP_OK || statusResponse == HttpURLConnection.HTTP_MOVED_PERM) {

                ByteArrayOutputStream content = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len;
                try (InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream())) {
                    while ((len = inputStream.read(buffer)) > 0) {
                        content.write(buffer, 0, len);
                    }
                }
                // Decodes the bytes with the platform default charset, which is UTF-8 on Android.
                String response = new String(content.toByteArray());

                // The body must be a JSON object; otherwise the parse throws and the outer catch
                // reports failure with null data.
                JSONObject jsonObject = new JSONObject(response);
                DebugLog.debug(DebugLog.callerTag(), "Response : " + jsonObject);
                // Falls back to null when there is no cursor; the cursor is passed through for
                // paging.
                String cursor = jsonObject.optString("cursor", null);

                // On success, "data" can be any JSON value, such as an object or an array. On
                // failure, the callback gets the "error" object, or null when there is none.
                if (jsonObject.optBoolean("success")) {
                    callback.onResult(true, cursor, jsonObject.opt("data"));
                } else {
                    callback.onResult(false, cursor, jsonObject.optJSONObject("error"));
                }
                return;
            }

            // The error body is read only so it can be logged; the callback always receives null
            // cursor and data here.
            String error = "";
            BufferedReader reader = null;
            try {
                // getErrorStream can return null, in which case the InputStreamReader constructor
                // throws a NullPointerException; catching it leaves reader null and skips the
                // read.
                reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), StandardCharsets.UTF_8), 1024);
            } catch (NullPointerException e) {
                error = "Unknown.. ";
                e.printStackTrace();
            }
            if (reader != null) {
                try {
                    while ((line = reader.readLine()) != null) {
                        error = error + line;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } finally {
                    reader.close();
                }
            }
            DebugLog.debug(DebugLog.callerTag(), "FAIL : " + error);

            callback.onResult(false, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } finally {
            // Disconnecting in the finally block releases the connection on every path, including
            // the early returns above.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Works like doGet but with any HTTP method and an optional JSON body, and without a query
     * string. The body is written only for POST and PUT, and the User-Agent header is set only for
     * those two methods.
     */
    private void sendRequest(JSONObject json, String method, String url, EventCallback callback) {

        // Reports a code-0 error object without opening a connection.
        if (!isNetworkAvailable(appContext)) {
            callback.onResult(false, null, buildErrorJson(0, "Not reachable connection.."));
            return;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL u = new URL(url);
            String body = null;
            if (json != null) {
                body = json.toString();
                // Logs both the character count and the UTF-8 byte count, which differ when the
                // body contains non-ASCII text.
                DebugLog.debug(DebugLog.callerTag(), "BODY " + body + "LENGTH : " + body.length() + ", " + body.getBytes(StandardCharsets.UTF_8).length);
            }
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod(method);
            DebugLog.debug(DebugLog.callerTag(), method + "] URL : " + url);

            if ( getUserId() != null)
                urlConnection.setRequestProperty("userid", getUserId());

            // Uses the same token scheme as doGet, with the actual method name in the signed list.
            if (url.startsWith(getBaseUrl())) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String api = url.replaceFirst(getBaseUrl(), "");
                String token;
                if ( getUserId() != null) {
                    token = TokenSigner.getInstance().sign(new String[]{api, timestamp, method, getUserId()});
                } else {
                    token = TokenSigner.getInstance().sign(new String[]{api, timestamp, method});
                }

                urlConnection.setRequestProperty("timestamp", timestamp);
                urlConnection.setRequestProperty("token", token);
            }
            urlConnection.setRequestProperty("android_id", getAndroidId());

            // A DELETE request gets only a form content type and is sent without a body.
            if (method.equalsIgnoreCase("DELETE")) {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("User-Agent", getUserAgent());
                if (body != null) {
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // Content-Length is the UTF-8 byte count, so it matches the bytes written
                    // below, not the character count.
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(body.getBytes(StandardCharsets.UTF_8).length));

                    // The body has to be written before getResponseCode, which sends the request.
                    try (OutputStream os = urlConnection.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                        os.flush();
                    }
                }

            }

             int statusResponse = urlConnection.getResponseCode();
            String line = "";

            if (statusResponse == HttpURLConnection.HTTP_OK || statusResponse == HttpURLConnection.HTTP_MOVED_PERM) {

                int len;

                ByteArrayOutputStream content = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                // A failure while reading the body is reported here and returns at once; the
                // finally block still disconnects.
                try (InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream())) {
                    while ((len = inputStream.read(buffer)) > 0) {
                        content.write(buffer, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    callback.onResult(false, null, null);
                    return;
                }

                String response = new String(content.toByteArray());

                // A body that is not a JSON object throws, and the outer catch reports failure.
                JSONObject jsonObject = new JSONObject(response);
                DebugLog.debug(DebugLog.callerTag(), "Response : " + jsonObject);
                String cursor = jsonObject.optString("cursor", null);

                if (jsonObject.optBoolean("success")) {
                    callback.onResult(true, cursor, jsonObject.opt("data"));
                } else {
                    callback.onResult(false, cursor, jsonObject.optJSONObject("error"));
                }
                return;
            }

            // As in doGet, a null error stream makes the reader constructor throw a
            // NullPointerException, which is caught; the callback still reports failure below.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), StandardCharsets.UTF_8), 1024)) {
                String error = "";
                while ((line = reader.readLine()) != null) {
                    error = error + line;
                }
                DebugLog.debug(DebugLog.callerTag(), "FAIL : " + error);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            callback.onResult(false, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * appPackage is set before the package lookup. If the lookup throws, appPackage is filled but
     * the other four fields keep their earlier values, which are null on first use.
     */
    private void initAppInfo(Context context)  {

        PackageManager manager = context.getPackageManager();
        try {
            appPackage = context.getPackageName();
            PackageInfo info = manager.getPackageInfo(appPackage, 0);
            appVersion = info.versionName;
            deviceName = getDeviceName();
            osName = "Android";
            osVersion = Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper-cases only the first character: "samsung" becomes "Samsung" and "Pixel" stays as it
     * is. Null or empty input gives "".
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
     * Epoch seconds cut to int, matching the int that postponeShow stores under EVENT_SHOW_TS.
     */
    private int currentTimeSeconds() {
        return ((int) (Calendar.getInstance().getTimeInMillis() / 1000));
    }



    /**
     * Reads an override from NETWORK_PREF on every call and falls back to the built-in URL. The
     * result both builds request URLs and decides which requests get a signed token.
     */
    private String getBaseUrl() {
        SharedPreferences pref = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        return pref.getString("PREF_EVENT_URL", "https://events-api.example/5");
    }


    /**
     * For manufacturer "Google" and model "Pixel 7" it returns "Google Pixel 7". A model that
     * already starts with the manufacturer (case-sensitive), such as "samsung SM-X", is returned
     * alone as "Samsung SM-X".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Each call sets the calling thread's StrictMode policy to permitAll, so doGet and sendRequest
     * can do network I/O on whatever thread called in, including the main thread.
     */
    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // getTrackingId is null only when there is neither a live nor a stored id, so the lookup
        // is retried, which also replaces adInfo with a new empty holder.
        if (instance.getTrackingId() == null)
            instance.initAdId();

        return instance;
    }

    /**
     * Static, so it can be used without an instance; it reads the id through MyApplication's
     * context, not appContext.
     */
    public static String getAndroidId() {
        return android.provider.Settings.Secure.getString(MyApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * adInfo is replaced right away, so until the background task finishes getAdId returns null
     * and getTrackingId falls back to the stored EVENT_ADID.
     */
    private void initAdId() {
        adInfo = new AdIdHolder();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // This call blocks while it talks to Play services, which is why it runs on
                    // AsyncTask's executor and not the caller's thread.
                    AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(MyApplication.getContext());
                    // When the user has limited ad tracking, an id generated by AdHelper is used
                    // in place of the platform's advertising id.
                    if ( advertisingInfo.isLimitAdTrackingEnabled() ) {
                        String id = AdHelper.generateTrackingId();

                        DebugLog.error(DebugLog.callerTag(), "Tracking ID Generated " + id);
                        EventManager.this.adInfo.setAdId(id);

                    } else {
                        DebugLog.error(DebugLog.callerTag(), "Tracking ID ENABLED" + EventManager.this.adInfo.getAdId());
                        if ( advertisingInfo.getId() != null )
                            EventManager.this.adInfo.setAdId(advertisingInfo.getId());
                    }
                    // Persisting the id lets getTrackingId return it in later sessions before a
                    // new lookup completes.
                    if ( EventManager.this.adInfo.getAdId() != null )
                        EventManager.this.prefs.edit().putString("EVENT_ADID", EventManager.this.adInfo.getAdId()).commit();

                    DebugLog.error(DebugLog.callerTag(), "Tracking ID " + EventManager.this.adInfo.getAdId() +" :: "+ EventManager.this.getTrackingId() );
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * Asks DynamicLinkHelper for a short link for the current user on a new thread. An accepted
     * link is rewritten and handed to submitLink. Any other outcome reports failure with a String
     * message as data, not a JSON object.
     */
    private void createInviteLink(EventCallback callback) {

        new Thread() {
            @Override
            public void run() {
                DynamicLinkHelper.getInstance(). createShareLink(EventManager.this.getUserId(), new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        String errorMessage = null;
                        if (task.isSuccessful()) {
                            Uri shortLink = task.getResult().getShortLink();
                            Uri flowchartLink = task.getResult().getPreviewLink();
                            DebugLog.error(DebugLog.callerTag(), "Short Link " + shortLink);
                            DebugLog.error(DebugLog.callerTag(), "Flowchart Link " + flowchartLink);

                            if (shortLink != null && shortLink.toString().contains("https://invite-links.example/")) {
                                String newLink = shortLink.toString().replace("https://invite-links.example/", "https://share.example/a");
                                EventManager.this.submitLink( newLink, callback);
                                return;
                            }
                            errorMessage = "Failed to create invitation link";

                        } else {
                            // On failure, the task's exception message becomes the error text
                            // passed to the callback.
                            errorMessage = task.getException().getMessage();
                            DebugLog.error(DebugLog.callerTag(), "Short Link Failed " + errorMessage);

                        }
                        if (callback != null) {
                            callback.onResult(false, null, errorMessage);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The window is strict in epoch seconds, start < now < end, so the exact start and end seconds
     * count as inactive. A disabled event is never active.
     */
    public boolean isEventActive() {

        if ( event == null) return false;
        if ( ! event.enabled ) return false;

        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        return ( event.startTime < currentTime && event.endTime > currentTime );
    }

    /**
     * Adds the postpone check on top of the active window; the default 0 means the event can be
     * shown straight away.
     */
    public boolean shouldShowEvent() {
        if ( ! isEventActive() )
            return false;

        int value = prefs.getInt("EVENT_SHOW_TS", 0);
        return value <= currentTimeSeconds();
    }

    /**
     * Stores the link under the active event's key, and a null link removes it. Nothing happens
     * outside an active event, because getEventCode is then null.
     */
    public void saveLink( String link) {
        if ( getEventCode() == null) return;

        String key = "EVENT_"+ getEventCode() +"_LINK";
        SharedPreferences.Editor edit =  (link == null ?  prefs.edit().remove(key) : prefs.edit().putString(key, link) );
        edit.commit();
    }

    /**
     * The days are converted to seconds in int arithmetic: 3 days stores now + 259200.
     */
    public void postponeShow( int days) {
        prefs.edit().putInt("EVENT_SHOW_TS", currentTimeSeconds() + days*24*3600).commit();
    }

    /**
     * The host user id is stored globally, not per event; passing null clears it.
     */
    public void setHostUserId(String id) {

        String key = "EVENT_HOST_USERID";
        SharedPreferences.Editor edit = ( id != null ? prefs.edit().putString(key, id) : prefs.edit().remove(key) );
        edit.commit();
    }
    /**
     * Falls back to the saved link of the active event; if there is still no link, it only logs
     * and returns.
     */
    public void shareLink(Activity activity, String link) {
        if ( link == null )
            link = getSavedLink();

        if (link == null) {
            DebugLog.error(DebugLog.callerTag(), "Share link is null");
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, link);

        activity.startActivity(Intent.createChooser(shareIntent, "Share.."));
    }

    /**
     * Runs only after the event has ended, so event is non-null here. context must be an Activity
     * because of the cast below. result must hold a "ranking" list of at least three maps whose
     * "n" values are Integers, and may hold a "me" map.
     */
    public void showRankingDialog(Context context, Map result) {

        if ( ! isEventEnded() ) return;

        Dialog dialog = new Dialog(context);

        // The no-title feature has to be requested before setContentView, or Android throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Setup layout
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        dialog.setContentView(inflater.inflate(R.layout.dialog_event_ended, null));

        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The three row views are matched to ranking entries by position: row 0 to entry 0, and so
        // on.
        List views = new ArrayList();
        views.add(dialog.findViewById(R.id.user_1));
        views.add(dialog.findViewById(R.id.user_2));
        views.add(dialog.findViewById(R.id.user_3));

        List rankings =  (List) result.get("ranking");

        int idx = 0;


        int maxLength = 0;
        int longestIndex = 0;
        for (Object o : views) {
            LinearLayout v = (LinearLayout) o;
            // Each row's icon, name and prize views are found by the tag strings "1", "2" and "3".
            ImageView rankIcon = (ImageView)v.findViewWithTag(String.valueOf(1));
            TextView txtName = (TextView)v.findViewWithTag(String.valueOf(2));
            TextView txtPrize = (TextView)v.findViewWithTag(String.valueOf(3));

            Map rank = (Map)rankings.get(idx);

            DebugLog.error(DebugLog.callerTag(), "RANK :: RESULT :: "+ rank );
            // Only ranks 1 to 3 get an icon; any other value leaves the icon as set in the layout.
            if ( rank.containsKey("n")) {

                int n = (Integer) rank.get("n");
                if ( n == 1 ) {
                    rankIcon.setImageResource(R.drawable.grade_1);

                } else if ( n == 2 ) {
                    rankIcon.setImageResource(R.drawable.grade_2);

                } else if ( n == 3) {
                    rankIcon.setImageResource(R.drawable.grade_3);
                }
            }

            // A missing username becomes the text "null" because of String.valueOf.
            String name = String.valueOf(rank.get("username"));

            // Only the first characters of the name are shown, the rest is masked
            if ( name.length() == 0) {
                name = "Unknown";
            } else if ( name.length() == 1) {

            } else {
                // Names of length 2 or more keep a prefix and replace the rest with stars of equal
                // count: "ab" becomes "a*", "abcd" becomes "a***", "abcde" becomes "ab***", and
                // any name longer than five keeps five characters, so "abcdef" becomes "abcde*".
                int prefixLength = name.length() - 3;
                if (prefixLength < 1) prefixLength = 1;

                if (name.length() > 5) {
                    prefixLength = 5;
                }

                int suffixLength = name.length() - prefixLength;
                name = name.substring(0, prefixLength);

                for (int i = 0; i < suffixLength; i++) {
                    name = name + "*";
                }

            }

            txtName.setText(name);

            // The strict comparison keeps the earlier row when two names are the same length.
            if ( maxLength < name.length()) {
                maxLength = name.length();
                longestIndex = idx;
            }

            if ( rank.containsKey("prize") ) {
                txtPrize.setText(String.valueOf(rank.get("prize")));
            } else {

                // Without a server prize, the row falls back to a fixed amount by rank; "n" must
                // then be present, or unboxing the null throws.
                int n = (Integer) rank.get("n");
                if ( n == 1 ) {
                    txtPrize.setText("$300");
                } else if ( n == 2) {
                    txtPrize.setText("$200");
                } else if ( n == 3) {
                    txtPrize.setText("$100");
                }
            }

            idx ++;
        }

        DebugLog.error(DebugLog.callerTag(), "MAX LENGTH IDX : "+ longestIndex +" :: "+ maxLength);

        // The other two rows are aligned to the longest row's left and right edges, so all three
        // take its width. The longest row has those rules removed so it is not aligned to itself.
        LinearLayout longestView = (LinearLayout)views.get(longestIndex);

        idx = 0;
        for (Object o : views) {
            LinearLayout v = (LinearLayout) o;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
            if ( idx == longestIndex ) {
                layoutParams.removeRule(RelativeLayout.ALIGN_LEFT);
                layoutParams.removeRule(RelativeLayout.ALIGN_RIGHT);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, longestView.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, longestView.getId());
            }
            v.setLayoutParams(layoutParams);
            idx ++;
        }

        TextView txtRankOn = dialog.findViewById(R.id.txt_rank_on);
        if ( result.containsKey("me")) {
            Map rankOn = (Map)result.get("me");

            DebugLog.error(DebugLog.callerTag(), "MY RANK :: "+ rankOn );

            // A rank above 30 uses the low-rank text, 1 to 30 the ranked text, and 0 or below the
            // not-joined text. For example, rank 12 with "You are #[COUNT], won [PRIZE]" gets the
            // formatted count and the "me" prize, or "" when there is none.
            int rank = (Integer) rankOn.get("n");
            if ( rank > 30 ) {
                String msg = event.lowRankMessage != null ? event.lowRankMessage : "Your rank was below 30. May be nex time :)";
                if ( msg.contains("[COUNT]") ) {
                    msg = msg.replace("[COUNT]", AdHelper.formatCount( rank, false));
                }

                txtRankOn.setText(msg);
            } else if ( rank > 0) {
                String msg = "Congratulation! You ranked on " + rank;
                if ( event.rankedMessage != null )
                    msg = event.rankedMessage;

                if ( msg.contains("[COUNT]") ) {
                    msg = msg.replace("[COUNT]", AdHelper.formatCount( rank, false));
                }

                if ( msg.contains("[PRIZE]") ) {
                    msg = msg.replace("[PRIZE]", rankOn.containsKey("prize") ? String.valueOf(rankOn.get("prize")) : "");
                }
                txtRankOn.setText(msg);
            } else {
                String msg = ( event.notJoinedMessage != null ? event.notJoinedMessage : "You are not joined this event.");
                txtRankOn.setText(msg );
            }
        }

        dialog.show();
    }

    /**
     * Passes the whole event to the activity as Gson JSON under "DATA". It is gated by
     * shouldShowEvent, so a postponement also blocks it.
     */
    public void openEventActivity(Context context, boolean fromDetail) {
        if ( ! shouldShowEvent() ) return;

        Intent it = new Intent(context, EventActivity.class);
        it.putExtra("DATA", new Gson().toJson(event));
        it.putExtra("FROM_DETAIL", fromDetail);
        context.startActivity(it);
    }

    /**
     * Gated only by the active window, so it still opens while the event is postponed.
     */
    public void openRankingActivity(Context context) {

        if ( ! isEventActive() ) return;

        Intent it = new Intent(context, EventRankingActivity.class);
        it.putExtra("DATA", new Gson().toJson(event));
        context.startActivity(it);
    }

    /**
     * Stores true under the same key hasActionRecorded checks, though only the key's presence
     * matters. Nothing happens outside an active event.
     */
    public void markActionRecorded(String actionId) {
        if (getEventCode() == null) return;

        String key = "EVENT_" + getEventCode() + "_" + actionId;

        SharedPreferences.Editor edit =  prefs.edit().putBoolean(key, true);
        edit.commit();
    }

    /**
     * True only when the event is enabled and endTime is strictly before now. In the exact end
     * second, the event is neither active nor ended.
     */
    public boolean isEventEnded() {

        if ( event == null || ! event.enabled ) return false;

        long currentTime = currentTimeSeconds();

        return event.endTime < currentTime;
    }

    /**
     * Checks run in order: logged in, event active, host id set, tracking id known. The first
     * check that fails is reported as an error object with code -1. newParams is copied, so the
     * caller's map is not changed; it must not be null.
     */
    public void trackAction(Map newParams, EventCallback listener) {

        String errorMessage = null;

        if ( getUserId() == null ) {
            errorMessage = "Login first";
        } else if ( ! isEventActive()) {
            errorMessage = "Not available";
        } else if ( getHostUserId() == null ) {
            errorMessage = "No Host ID";
        } else if ( getTrackingId() != null ) {
            // event_code and trackingid always overwrite what the caller passed, while action_id
            // and host_userid are added only when missing.
            HashMap cpy = new HashMap(newParams);
            cpy.put("event_code", event.code);

            cpy.put("trackingid", getTrackingId());

            if ( ! cpy.containsKey("action_id") ) {
                cpy.put("action_id", "download");
            }

            if ( getHostUserId() != null && ! cpy.containsKey("host_userid") ) {
                cpy.put("host_userid", getHostUserId());
            }
            // For example, action_id "download" on event "E1" posts to base +
            // "/events/E1/actions/download".
            String url = getBaseUrl() + "/events/"+ event.code + "/actions/"+ cpy.get("action_id");

            // An action already recorded for this event is reported as success with null data,
            // without any request.
            if ( hasActionRecorded(String.valueOf(cpy.get("action_id"))) ) {
                if (listener != null) {
                    listener.onResult(true, null, null);
                }
                return;
            }

            DebugLog.error(DebugLog.callerTag(), "Event Action Params :: "+ cpy +" :: "+ getUserId() );

            // The request runs on the calling thread, and the listener is called from inside
            // sendRequest's callback.
            sendRequest( new JSONObject(cpy), "POST", url, new EventCallback() {
                @Override
                public void onResult(boolean success, String cursor, Object data) {

                    // The action is marked recorded only when the response data holds an "action"
                    // map with an "id".
                    if (success && data != null) {

                        try {
                            Map result = JsonUtils.jsonObjectToMap((JSONObject) data);
                            if ( result.containsKey("action")) {
                                Map action = (Map)result.get("action");

                                if ( action.containsKey("id")) {
                                    // The sent action_id is recorded, as the duplicate check above
                                    // looks it up; the server's action.id may differ.
                                    EventManager.this.markActionRecorded(String.valueOf(cpy.get("action_id")));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // When the response data cannot be converted, the action is still
                            // marked recorded, since the server already reported success.
                            EventManager.this.markActionRecorded(String.valueOf(cpy.get("action_id")));
                        }
                    }


                    if ( listener != null ) {
                        listener.onResult(success, cursor, data );
                    }
                }
            });

            return;
        } else {
            // Reached only when the user, event and host checks pass but there is neither a live
            // nor a stored tracking id.
            errorMessage = "No Tracking ID";
        }
        if ( listener != null)
            listener.onResult(false, null, buildErrorJson(-1, errorMessage));
    }

    /**
     * Posts the map as a JSON body to base + "/events/<code>"; the user must be logged in and the
     * event active.
     */
    public void postEventData(Map data, EventCallback listener) {
        String errorMessage = null;
        if ( getUserId() == null ) {
            errorMessage = "Login first";
        } else if ( isEventActive() ) {
            String url = getBaseUrl() + "/events/"+ event.code;
            sendRequest(new JSONObject(data), "POST", url, listener);
            return;
        } else {
            errorMessage = "Not available";
        }
        if ( listener != null)
            listener.onResult(false, null, buildErrorJson(-1, errorMessage));
    }


    /**
     * Returns null outside the active window, which turns off every per-event preference read and
     * write.
     */
    public String getEventCode() {
        if ( ! isEventActive() ) return null;
        return  event.code;
    }
    public String getSavedLink() {
        if (getEventCode() == null) return null;

        String key = "EVENT_"+ getEventCode() +"_LINK";

        return prefs.getString(key, null);
    }

    public String getEventName() {
        if ( ! isEventActive() ) return null;
        return  event.name;
    }

    public String getHostUserId() {
        String  key = "EVENT_HOST_USERID";
        return prefs.getString(key, null);
    }

    /**
     * Runs when an event is set and either params is null or the event is active, so a call with
     * null params still works after the event ends. On success it stores "me" in myRank and syncs
     * the saved link: the link is saved when present and removed when absent.
     */
    public void fetchRanking( Map params,  EventCallback listener) {

        if ( event != null && ( params == null || isEventActive() ) ) {
            String url = getBaseUrl() + "/events/" + event.code;

            doGet(url, params, new EventCallback() {
                @Override
                public void onResult(boolean success, String cursor, Object data) {

                    if ( success && data != null) {

                        DebugLog.error(DebugLog.callerTag(), "Rank :: "+ data);
                        try {
                            Map result = JsonUtils.jsonObjectToMap((JSONObject) data);
                            if ( result.containsKey("me")) {
                                EventManager.this.myRank = (Map) result.get("me");
                                DebugLog.error(DebugLog.callerTag(), "Rank ME :: "+ EventManager.this.myRank);

                                if ( EventManager.this.myRank.containsKey("link") ) {
                                    // saveLink does nothing once the event is inactive, so after
                                    // the end the stored link is left unchanged.
                                    EventManager.this.saveLink(String.valueOf(EventManager.this.myRank.get("link")));

                                    DebugLog.error(DebugLog.callerTag(), "Rank My Link :: "+ EventManager.this.getSavedLink() );
                                } else {
                                    EventManager.this.saveLink(null);
                                }
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                    if ( listener != null )
                        listener.onResult(success, cursor, data);
                }
            });
        } else {
            if ( listener != null )
                listener.onResult(false, null, buildErrorJson(-1, "Not avaliable"));
        }
    }

    /**
     * Prefers the id found in this session and otherwise returns the last one stored under
     * EVENT_ADID. The null check on adInfo starts a lookup if none has run yet.
     */
    public String getTrackingId() {

        if ( adInfo == null) {
            initAdId();
        }

        String id = adInfo.getAdId();

        return id == null ? prefs.getString("EVENT_ADID", null) : id;
    }

    /**
     * Checks the cached value first, then PREF_USER_AGENT in NETWORK_PREF, and otherwise builds
     * something like "com.app/1.2 (Google Pixel 7; Android 14)". The result is written back, so a
     * stored string is reused from then on and never rebuilt.
     */
    public String getUserAgent() {

        if ( userAgent == null || userAgent.length() == 0 ) {

            if ( appContext == null ){
                appContext = MyApplication.getContext();
            }

            // This local prefs is NETWORK_PREF and hides the EVENT_PREF field of the same name
            // within this block.
            SharedPreferences prefs = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);

            userAgent = prefs.getString("PREF_USER_AGENT", null);

            if ( userAgent == null) {
                if ( appPackage == null || appVersion == null || deviceName == null ||  osName == null || osVersion == null ) {
                    initAppInfo(appContext);
                }
                userAgent = appPackage + "/" + appVersion + " (" + deviceName + "; " + osName + " " + osVersion + ")";
            }

            prefs.edit().putString("PREF_USER_AGENT", userAgent).commit();


        }
        return userAgent;
    }

    public String getUserId() {

        if ( appContext == null ) {
            appContext = MyApplication.getContext();
        }

        // Asks ApiClient on every call. Callers treat null as "not logged in".
        userId = ApiClient.getInstance().getUserId();
        DebugLog.error(DebugLog.callerTag(), "GET USER ID :: "+ userId);

        return userId;
    }

    /**
     * An ended event only shows a toast and never calls the callback. An inactive event shows a
     * toast and reports failure. A logged-out user gets "Login first" as String data. Otherwise
     * the saved link is submitted, or a new one is created first.
     */
    public void startInvite(Context context, EventCallback callback) {



        if ( isEventEnded() ) {
            Toast.makeText(context, "Event Ended", Toast.LENGTH_SHORT).show();
        } else if ( ! isEventActive()) {
            Toast.makeText(context, "Not available", Toast.LENGTH_SHORT).show();

            if (callback != null) {
                callback.onResult(false, null, null);
            }
        } else if (getUserId() == null) {
            if ( callback != null)
                callback.onResult(false, null, "Login first");
        } else {

            String link = getSavedLink();
            if (link == null) {
                createInviteLink(callback);
            } else {
                submitLink(link, callback);
            }
        }
    }

    /**
     * A link already saved for this event is treated as submitted and reported as success without
     * a request. This method never saves the link; the saved copy is written only when
     * fetchRanking sees "me.link".
     */
    public void submitLink(String link, EventCallback callback) {
        if ( getSavedLink() != null) {
            if (callback != null) {
                callback.onResult(true, null, null);
            }
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // The link is posted as {"link": link} on a new thread, because postEventData
                // makes its request on the calling thread.
                Map data = new HashMap();
                data.put("link", link);
                postEventData(data, callback);
            }
        }.start();

    }

    /**
     * True when an event is set and enabled, whatever the current time.
     */
    public boolean isEventLoaded() {
        if ( event == null ) return false;

        return event.enabled;
    }

    /**
     * Replaces the current event, and null clears it. All time-window checks read this field
     * directly.
     */
    public void setEvent(EventData event) {
        this.event = event;
    }



    /**
     * data varies by path: the response's "data" JSON value, a JSONObject error, a String message,
     * or null.
     */
    public interface EventCallback {
        public void onResult(boolean success, String cursor, Object data );
    }



    /**
     * A plain mutable holder, written by initAdId's background task and read through
     * getTrackingId.
     */
    class AdIdHolder {

        String adId;

        public String getAdId() {
            return adId;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

    }

}
