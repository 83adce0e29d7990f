// Stand-in for Firebase Remote Config: the served artifact's dependencies do not resolve here
// (firebase-installations-interop and others are missing).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the values in a map. fetchAndActivate reads them from the stand-in server's /config endpoint at
 * the full URL in the system property firebase.remoteconfig.url; without it the values stay empty.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private volatile Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(values.get(key));
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public double getDouble(String key) {
        return getValue(key).asDouble();
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }

    /** Completes with true when the fetched values differ from the active ones; listeners run on the main thread. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        String url = System.getProperty("firebase.remoteconfig.url");
        if (url == null) {
            source.setResult(false);
            return source.getTask();
        }
        new Thread(() -> {
            try (Reader reader = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
                JsonObject body = JsonParser.parseReader(reader).getAsJsonObject();
                if (body.has("success") && body.has("data")) body = body.getAsJsonObject("data");
                Map<String, String> fetched = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (!value.isJsonNull()) fetched.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
                boolean changed = !fetched.equals(values);
                values = fetched;
                source.setResult(changed);
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }
}
