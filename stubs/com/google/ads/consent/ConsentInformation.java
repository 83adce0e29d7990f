// Stand-in for the Google consent SDK (com.google.ads.consent): not served by any registry reachable here.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Keeps the consent state as JSON under "consent_string" in the "mobileads_consent" preferences, the
 * place and keys ConsentManager reads it from. There is no location service here, so the request
 * location is unknown, which counts as EEA.
 */
public class ConsentInformation {
    private static ConsentInformation instance;
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("mobileads_consent", 0);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    private JsonObject state() {
        String raw = prefs.getString("consent_string", "");
        return raw.isEmpty() ? new JsonObject() : new Gson().fromJson(raw, JsonObject.class);
    }

    private synchronized void put(String key, JsonElement value) {
        JsonObject state = state();
        state.add(key, value);
        prefs.edit().putString("consent_string", state.toString()).commit();
    }

    public void setTagForUnderAgeOfConsent(boolean underAge) {
        put("tag_for_under_age_of_consent", new JsonPrimitive(underAge));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        JsonElement status = state().get("consent_state");
        return status == null ? ConsentStatus.UNKNOWN : ConsentStatus.valueOf(status.getAsString());
    }

    public void setConsentStatus(ConsentStatus status) {
        put("consent_state", new JsonPrimitive(status.name()));
    }

    /** Records the publisher ids and answers with the stored status on the main thread. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        JsonArray ids = new JsonArray();
        for (String id : publisherIds) ids.add(id);
        put("pub_ids", ids);
        put("is_request_in_eea_or_unknown", new JsonPrimitive(isRequestLocationInEeaOrUnknown()));
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }
}
