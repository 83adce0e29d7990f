/*
 * Sends app events to Crashlytics Answers and Firebase Analytics, building the same attributes for
 * both. logEvent delegates to logCustomEvent; search and login events have their own methods. Each
 * method catches any exception and prints it, so analytics failures never reach the caller.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.Map;

import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;

public class AnalyticsTracker {

  private static AnalyticsTracker instance;
  private FirebaseAnalytics firebaseAnalytics;

  /**
   * Lazily created and synchronized, so concurrent first calls share one tracker; the public
   * constructor can still create separate instances.
   */
  public static synchronized AnalyticsTracker getInstance() {
    if (instance == null) {
      instance = new AnalyticsTracker();
    }
    return instance;
  }

  /**
   * MyApplication.getContext() must already be usable when the first tracker is built.
   */
  public AnalyticsTracker() {
    firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getContext());
  }

  public void logEvent(String eventName, Map<String, ?> params) {
    logCustomEvent(eventName, params);
  }

  public void logSearch(String keyword, String filter, String sort, String domain) {
    try {
      Bundle bundle = new Bundle();

      SearchEvent searchEvent = new SearchEvent();
      if (keyword != null) {
        searchEvent.putQuery(keyword);
        bundle.putString("keyword", keyword);
      }
      // The text "null", in any letter case, counts as missing, so a value that was stringified
      // from null is left out of both events.
      if (filter != null && !filter.equalsIgnoreCase("null")) {
        searchEvent.putCustomAttribute("filter", filter);
        bundle.putString("filter", filter);
      }
      if (sort != null && !sort.equalsIgnoreCase("null")) {
        searchEvent.putCustomAttribute("sort", sort);
        bundle.putString("sort", sort);
      }
      if (domain != null && !domain.equalsIgnoreCase("null")) {
        searchEvent.putCustomAttribute("domain", domain);
        bundle.putString("domain", domain);
      }
      Answers.getInstance().logSearch(searchEvent);
      firebaseAnalytics.logEvent("custom_search", bundle);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void logValidLogin(Context context) {
    try {
      SharedPreferences settingsPrefs = context.getSharedPreferences("LOGIN_EVENT_TRACK", Context.MODE_PRIVATE);
      // The "checked" flag in LOGIN_EVENT_TRACK limits this event to one send per stored
      // preferences. It is written only after both backends were called, so an exception before
      // the commit leaves it false and the next call tries again.
      if (!settingsPrefs.getBoolean("checked", false)) {
        CustomEvent customEvent = new CustomEvent("Valid Login");
        if (ApiClient.getInstance().isSessionValid()) {
          String provider = ApiClient.getInstance().getLoginProvider();
          customEvent.putCustomAttribute("valid", "true");
          customEvent.putCustomAttribute("provider", provider);
        } else {
          customEvent.putCustomAttribute("valid", "false");
        }
        Answers.getInstance().logCustom(customEvent);

        Bundle bundle = new Bundle();
        // The session is queried again here, so Firebase gets the session state at this moment,
        // not the state Answers received.
        if (ApiClient.getInstance().isSessionValid()) {
          bundle.putString("provider", ApiClient.getInstance().getLoginProvider());
          bundle.putString("valid", "true");
        } else {
          bundle.putString("valid", "false");
        }
        firebaseAnalytics.logEvent("custom_valid_login", bundle);
        settingsPrefs.edit().putBoolean("checked", true).commit();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void logCustomEvent(String eventName, Map<String, ?> params) {
    try {
      Bundle bundle = new Bundle();

      CustomEvent customEvent = new CustomEvent(eventName);
      if (params != null) {
        for (Map.Entry<String, ?> entry : params.entrySet()) {
          String key = entry.getKey();
          // Each value goes through String.valueOf, so a null value is sent as the text "null",
          // and numbers are sent as their decimal text.
          String val = String.valueOf(entry.getValue());
          customEvent.putCustomAttribute(key, val);
          bundle.putString(key, val);
        }
      }
      Answers.getInstance().logCustom(customEvent);
      // The Firebase name is lowercased with underscores for spaces: "Mod Download" becomes
      // "custom_mod_download". A null eventName fails here or earlier and ends in the catch, so no
      // Firebase event is sent.
      firebaseAnalytics.logEvent("custom_" + eventName.toLowerCase(Locale.ROOT).replace(' ', '_'), bundle);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
